package org.qualevio.ev3.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lejos.hardware.sensor.EV3UltrasonicSensor;

import org.junit.Test;
import org.qualevio.ev3.gui.ICaDSRobotGUIUpdater;
import org.qualevio.ev3.rmi.consumer.CaDSRMIConsumer;
import org.qualevio.ev3.rmi.consumer.ICaDSRMIConsumer;
import org.qualevio.ev3.rmi.provider.CaDSRMIProvider;
import org.qualevio.ev3.rmi.provider.ProviderRobotChecks;

/**
 * The consumer's window, run under Xvfb: against a name server and a REAL stand-in provider in
 * this JVM, and against a consumer that only records its updates.
 */
public class CaDSRobotGUISwingTest
{
	/** Allowed distance in percent between a target and the position the axis stops at */
	private static final int TOLERANCE = 5;
	/** Port of the name server that the REAL provider of this JVM, shared by the tests, registered at */
	private static int providerPort = -1;

	/** Starts a name server and a REAL provider, once for this JVM */
	private static synchronized int startProvider() throws Exception
	{
		// Runs once per JVM: after the first start the port stays set, so later tests reuse the
		// same provider and name server.
		if (providerPort < 0)
		{
			providerPort = ProviderRobotChecks.freeShortPort();
			ProviderRobotChecks.startNameServer(providerPort);
			CaDSRMIProvider.main(new String[] { "-p", String.valueOf(providerPort), "-t", "REAL" });
		}
		return providerPort;
	}

	/**
	 * Starts everything as the programs' mains do, presses the window's buttons, moves its sliders
	 * and checks the provider's state through a second consumer and the refreshed labels.
	 */
	@Test(timeout = 120000)
	public void windowDrivesProviderAndShowsItsState() throws Exception
	{
		final int port = startProvider();
		/* returns after five seconds, with the refresh started */
		CaDSRMIConsumer.main(new String[] { "-p", String.valueOf(port), "-Gr", "200" });
		CaDSRobotGUISwing window = null;
		// main returns nothing, so the window is found among the AWT frames; isDisplayable skips
		// frames that were already disposed.
		for (Frame frame : Frame.getFrames())
		{
			if (frame instanceof CaDSRobotGUISwing && frame.isDisplayable())
			{
				window = (CaDSRobotGUISwing) frame;
			}
		}
		assertNotNull(window);
		// A second consumer reads the provider's state apart from the window, so a wrong label
		// cannot hide a wrong robot state.
		final CaDSRMIConsumer checker = ProviderRobotChecks.registeredConsumer(port);

		/* the calibration leaves the gripper closed */
		SwingUtilities.invokeAndWait(window.openButton::doClick);
		// Polled, because the click only sends the call; the provider and the label refresh catch
		// up later.
		await(() -> checker.isGripperClosed() == 0);
		await(label(window.gripperLabel, "Gripper: open"));
		SwingUtilities.invokeAndWait(window.closeButton::doClick);
		await(() -> checker.isGripperClosed() == 1);
		await(label(window.gripperLabel, "Gripper: closed"));

		final CaDSRobotGUISwing shown = window;
		SwingUtilities.invokeAndWait(() -> shown.horizontalSlider.setValue(70));
		// The axis stops near the target, not on it, so TOLERANCE percent is allowed; the label is
		// compared with the reported value, not with 70.
		await(() -> Math.abs(checker.getCurrentHorizontalPercent() - 70) <= TOLERANCE);
		await(() -> text(shown.horizontalLabel).equals("Horizontal: " + checker.getCurrentHorizontalPercent() + " %"));
		SwingUtilities.invokeAndWait(() -> shown.verticalSlider.setValue(60));
		await(() -> Math.abs(checker.getCurrentVerticalPercent() - 60) <= TOLERANCE);
		await(() -> text(shown.verticalLabel).equals("Vertical: " + checker.getCurrentVerticalPercent() + " %"));

		// Sets the distance the ultrasonic sensor reads: 0.03 must show occupied and 1 must show
		// free.
		EV3UltrasonicSensor.setDistance(0.03f);
		await(label(window.ultraSonicLabel, "Ultrasonic: occupied"));
		EV3UltrasonicSensor.setDistance(1f);
		await(label(window.ultraSonicLabel, "Ultrasonic: free"));

		/* stop halts the axis on its way back to 0 */
		SwingUtilities.invokeAndWait(() -> shown.horizontalSlider.setValue(0));
		// Waiting until the axis is below 60 makes sure it is moving when stop is pressed.
		await(() -> checker.getCurrentHorizontalPercent() < 60);
		SwingUtilities.invokeAndWait(window.stopButton::doClick);
		// Two reads half a second apart: equal values show the axis halted, and a value above
		// TOLERANCE shows it halted short of 0.
		Thread.sleep(500);
		int stopped = checker.getCurrentHorizontalPercent();
		Thread.sleep(500);
		assertEquals(stopped, checker.getCurrentHorizontalPercent());
		assertTrue("stopped at " + stopped, stopped > TOLERANCE);
	}

	/**
	 * A call from another thread that waits for the consumer's first resolve (as the window's
	 * refresh does while the consumer still registers) is answered once the register completes.
	 */
	@Test(timeout = 30000)
	public void callBeforeFirstResolveGetsAnswered() throws Exception
	{
		final CaDSRMIConsumer consumer = new CaDSRMIConsumer("Default", "localhost", startProvider());
		final FutureTask<Integer> call = new FutureTask<Integer>(consumer::getCurrentHorizontalPercent);
		final Thread caller = new Thread(call);
		caller.start();
		// Waits until the caller blocks, so register runs while the call is already waiting.
		while (caller.getState() != Thread.State.WAITING)
		{
			Thread.sleep(10);
		}
		consumer.register(ProviderRobotChecks.NO_WINDOW);
		// Bounded, so a call that is never answered fails the test instead of hanging it.
		final int percent = call.get(10, TimeUnit.SECONDS);
		assertTrue("percent " + percent, percent >= 0 && percent <= 100);
	}

	/**
	 * The services the consumer lists and chooses are only shown; a service the user picks goes to
	 * the consumer's update once.
	 */
	@Test(timeout = 30000)
	public void onlyTheUsersChoiceReachesUpdate() throws Exception
	{
		final List<String> updates = Collections.synchronizedList(new ArrayList<String>());
		final ICaDSRMIConsumer consumer = new ICaDSRMIConsumer() {
			@Override
			public void update(String service)
			{
				updates.add(service);
			}

			@Override
			public void register(ICaDSRobotGUIUpdater robotGUI) {}
		};
		final CaDSRobotGUISwing[] window = new CaDSRobotGUISwing[1];
		// Built on the event thread; only the consumer is needed for the services list.
		SwingUtilities.invokeAndWait(() -> window[0] = new CaDSRobotGUISwing(consumer, null, null, null, null));
		try
		{
			window[0].addService("A");
			window[0].addService("B");
			window[0].addService("C");
			window[0].setChoosenService("B");
			final Object[] selected = new Object[1];
			SwingUtilities.invokeAndWait(() -> selected[0] = window[0].services.getSelectedItem());
			// The consumer's own choice only selects the entry; the list check below shows it did
			// not reach update.
			assertEquals("B", selected[0]);

			SwingUtilities.invokeAndWait(() -> window[0].services.setSelectedItem("C"));
			await(() -> updates.contains("C"));
			// Exactly one entry: a B here, or a second C, would mean a programmatic selection or a
			// repeated event reached update.
			assertEquals(Arrays.asList("C"), updates);
		}
		finally
		{
			// Disposed in finally, so a failed test leaves no displayable frame for the frame
			// search in the other test.
			SwingUtilities.invokeAndWait(window[0]::dispose);
		}
	}

	/** Reads a label's text on the event thread */
	private static String text(final JLabel label) throws Exception
	{
		final String[] text = new String[1];
		// The label is read on the event thread only.
		SwingUtilities.invokeAndWait(() -> text[0] = label.getText());
		return text[0];
	}

	private static Callable<Boolean> label(final JLabel label, final String expected)
	{
		return () -> text(label).equals(expected);
	}

	/** Polls the condition until it holds, failing after ten seconds */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// The check comes before the deadline test, so a condition that holds at once passes
		// without sleeping.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
