/*
 * Stand-in for the EV3 brick's leJOS motor classes (stubs/, default build only; the build
 * profile ev3 uses the real leJOS API). The tacho count follows a move step by step at the
 * motor's speed, TIME_SCALE times faster than the real motor so calibrations stay short, and
 * stops at the mechanical end stops that a motor has.
 */
package lejos.hardware.motor;

import lejos.robotics.RegulatedMotor;

public abstract class BaseRegulatedMotor implements RegulatedMotor {
	private static final int TIME_SCALE = 5;

	private final int lowerStop;
	private final int upperStop;
	private int speed = 360;
	private double position = 0;
	private boolean moving = false;
	/**
	 * Counts the commands: a move ends as soon as a later command (a move or stop) was given.
	 */
	private long command = 0;

	BaseRegulatedMotor(int lowerStop, int upperStop) {
		this.lowerStop = lowerStop;
		this.upperStop = upperStop;
	}

	@Override
	public synchronized void setSpeed(int speed) {
		this.speed = speed;
	}

	@Override
	public synchronized int getTachoCount() {
		return (int) Math.round(position);
	}

	@Override
	public synchronized boolean isMoving() {
		return moving;
	}

	@Override
	public synchronized void stop() {
		command++;
		moving = false;
	}

	/**
	 * Returns on arrival, at an end stop, or when another thread stops the motor or gives it a new
	 * move.
	 */
	@Override
	public void rotateTo(int limitAngle) {
		drive(start(), limitAngle);
	}

	@Override
	public void forward() {
		final long own = start();
		new Thread(() -> drive(own, Integer.MAX_VALUE), "motor forward").start();
	}

	@Override
	public void backward() {
		final long own = start();
		new Thread(() -> drive(own, Integer.MIN_VALUE), "motor backward").start();
	}

	private synchronized long start() {
		moving = true;
		return ++command;
	}

	private void drive(long own, double target) {
		boolean interrupted = false;
		long last = System.nanoTime();
		while (true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			synchronized (this) {
				if (command != own) {
					break;
				}
				long now = System.nanoTime();
				// Unlike leJOS, where the speed is degrees per second, 360 moves 1800 a second
				// here.
				double way = speed * TIME_SCALE * (now - last) / 1e9;
				last = now;
				double next = target > position ? Math.min(target, position + way) : Math.max(target, position - way);
				next = Math.max(lowerStop, Math.min(upperStop, next));
				if (next == target || next == position) {
					position = next;
					moving = false;
					break;
				}
				position = next;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
