/*
 * Stand-in for the EV3 brick's leJOS sensor classes (stubs/, default build only; the build
 * profile ev3 uses the real leJOS API). Off the brick nothing is measured: each sensor delivers
 * one fixed value per sample.
 */
package lejos.hardware.sensor;

import lejos.robotics.SampleProvider;

public abstract class BaseSensor implements SampleProvider {
	@Override
	public int sampleSize() {
		return 1;
	}

	@Override
	public void fetchSample(float[] sample, int offset) {
		sample[offset] = value();
	}

	abstract float value();
}
