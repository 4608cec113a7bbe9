package org.qualevio.ev3.gui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.qualevio.ev3.gui.ICaDSRobotGUIUpdater;
import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.consumer.ICaDSRMIConsumer;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveGripper;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveHorizontal;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveVertical;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIUltraSonic;

/**
 * Control window of the consumer: lists the providers found, sends gripper and axis commands to
 * the chosen one and, once the refresh runs, shows the robot's state. Every remote call runs on
 * one worker thread, never on the Swing event thread.
 */
public class CaDSRobotGUISwing extends JFrame implements ICaDSRobotGUIUpdater
{
	private static final long serialVersionUID = 1L;

	private final IIDLCaDSEV3RMIMoveGripper gripper;
	private final IIDLCaDSEV3RMIMoveHorizontal horizontal;
	private final IIDLCaDSEV3RMIMoveVertical vertical;
	private final IIDLCaDSEV3RMIUltraSonic ultraSonic;
	/**
	 * One thread runs commands, provider switches and the refresh in the order they are handed
	 * over. A slow remote call delays everything queued behind it, but it never blocks the window.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Written by startGUIRefresh and read by teardown, possibly on different threads, so it is
	 * volatile. It is null until the refresh has started.
	 */
	private volatile ScheduledFuture<?> refresh = null;
	/**
	 * True while the event thread shows a change made by the consumer, so the combo box does not
	 * hand it back through update.
	 */
	private boolean showingChoice = false;

	final JComboBox<String> services = new JComboBox<String>();
	final JButton openButton = new JButton("Open");
	final JButton closeButton = new JButton("Close");
	/** Sends its percent when released */
	final JSlider horizontalSlider = new JSlider(0, 100, 0);
	/** Sends its percent when released */
	final JSlider verticalSlider = new JSlider(0, 100, 0);
	final JButton stopButton = new JButton("Stop");
	final JLabel horizontalLabel = new JLabel("Horizontal: -");
	final JLabel verticalLabel = new JLabel("Vertical: -");
	final JLabel gripperLabel = new JLabel("Gripper: -");
	final JLabel ultraSonicLabel = new JLabel("Ultrasonic: -");

	/**
	 * Builds and shows the window; call it on the Swing event thread.
	 * 
	 * @param consumer
	 *            switches to the provider chosen in the window
	 * @param gripper
	 *            opens, closes and reads the gripper
	 * @param horizontal
	 *            moves, stops and reads the horizontal axis
	 * @param vertical
	 *            moves and reads the vertical axis
	 * @param ultraSonic
	 *            reads the ultrasonic sensor
	 */
	public CaDSRobotGUISwing(ICaDSRMIConsumer consumer, IIDLCaDSEV3RMIMoveGripper gripper,
			IIDLCaDSEV3RMIMoveHorizontal horizontal, IIDLCaDSEV3RMIMoveVertical vertical,
			IIDLCaDSEV3RMIUltraSonic ultraSonic)
	{
		super("CaDS EV3 Robot Control");
		this.gripper = gripper;
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.ultraSonic = ultraSonic;

		services.addItemListener(e -> {
			// Only selections pass, so the DESELECTED event of the old entry is ignored. The flag
			// is set and read only on the event thread.
			if (e.getStateChange() == ItemEvent.SELECTED && !showingChoice)
			{
				// The item is read now, on the event thread, because the worker runs the switch
				// later.
				final String service = (String) e.getItem();
				worker.execute(() -> consumer.update(service));
			}
		});
		openButton.addActionListener(e -> send(() -> gripper.openGripper(0)));
		closeButton.addActionListener(e -> send(() -> gripper.closeGripper(0)));
		/* the consumer's stop stops both axes */
		stopButton.addActionListener(e -> send(() -> horizontal.stop(0)));
		horizontalSlider.addChangeListener(e -> {
			// A drag fires many changes but only the release sends a move. For example, dragging
			// from 0 over 30 to 60 sends only 60.
			if (!horizontalSlider.getValueIsAdjusting())
			{
				// Copied before the hand-off, so the worker sends the value at release and not a
				// later one.
				final int percent = horizontalSlider.getValue();
				send(() -> horizontal.moveHorizontalToPercent(0, percent));
			}
		});
		verticalSlider.addChangeListener(e -> {
			if (!verticalSlider.getValueIsAdjusting())
			{
				final int percent = verticalSlider.getValue();
				send(() -> vertical.moveVerticalToPercent(0, percent));
			}
		});
		for (JSlider slider : new JSlider[] { horizontalSlider, verticalSlider })
		{
			// On the 0 to 100 range this puts ticks and labels at 0, 25, 50, 75 and 100.
			slider.setMajorTickSpacing(25);
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
		}

		JPanel servicePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		servicePanel.add(new JLabel("Provider"));
		servicePanel.add(services);

		JPanel gripperButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gripperButtons.add(openButton);
		gripperButtons.add(closeButton);
		JPanel stopButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stopButtons.add(stopButton);
		// Zero rows lets the grid grow one row per label and control pair, which gives four rows
		// here.
		JPanel controlPanel = new JPanel(new GridLayout(0, 2));
		controlPanel.add(new JLabel("Gripper"));
		controlPanel.add(gripperButtons);
		controlPanel.add(new JLabel("Horizontal %"));
		controlPanel.add(horizontalSlider);
		controlPanel.add(new JLabel("Vertical %"));
		controlPanel.add(verticalSlider);
		controlPanel.add(new JLabel("Axes"));
		controlPanel.add(stopButtons);

		JPanel statePanel = new JPanel(new GridLayout(2, 2));
		statePanel.add(horizontalLabel);
		statePanel.add(verticalLabel);
		statePanel.add(gripperLabel);
		statePanel.add(ultraSonicLabel);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(servicePanel, BorderLayout.NORTH);
		content.add(controlPanel, BorderLayout.CENTER);
		content.add(statePanel, BorderLayout.SOUTH);
		setContentPane(content);
		// Closing the window ends the whole process, including the worker, whose thread would
		// otherwise keep it alive.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}

	/**
	 * Runs a remote call on the worker thread; a failure is only logged.
	 */
	private void send(final Callable<Integer> call)
	{
		worker.execute(() -> {
			try
			{
				// The status the call returns is not looked at.
				call.call();
			}
			catch (Exception anException)
			{
				// A failed command is logged and dropped; it is not retried.
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, getClass().getSimpleName(), "call failed: " + anException);
			}
		});
	}

	/**
	 * Reads the robot's state every ms milliseconds on the worker thread and shows it.
	 * 
	 * @param ms
	 *            the refresh interval in milliseconds
	 */
	public void startGUIRefresh(int ms)
	{
		// With a fixed delay, the next read starts ms after the previous one ends, so slow reads
		// never pile up. The body catches everything because an exception escaping it would cancel
		// all later runs.
		refresh = worker.scheduleWithFixedDelay(() -> {
			try
			{
				// All four reads finish before any label changes, so one update shows one round of
				// values. If any read throws, no label changes.
				final int horizontalPercent = horizontal.getCurrentHorizontalPercent();
				final int verticalPercent = vertical.getCurrentVerticalPercent();
				final int closed = gripper.isGripperClosed();
				final int occupied = ultraSonic.isUltraSonicOccupied();
				// Swing labels are only changed on the event thread.
				SwingUtilities.invokeLater(() -> {
					horizontalLabel.setText("Horizontal: " + horizontalPercent + " %");
					verticalLabel.setText("Vertical: " + verticalPercent + " %");
					// Only 1 shows as closed and any other value shows as open; the ultrasonic
					// label works the same way.
					gripperLabel.setText("Gripper: " + (closed == 1 ? "closed" : "open"));
					ultraSonicLabel.setText("Ultrasonic: " + (occupied == 1 ? "occupied" : "free"));
				});
			}
			catch (Exception anException)
			{
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, getClass().getSimpleName(), "refresh failed: " + anException);
			}
		}, 0, ms, TimeUnit.MILLISECONDS);
	}

	@Override
	public void addService(final String service)
	{
		SwingUtilities.invokeLater(() -> {
			/* adding the first entry selects it */
			showingChoice = true;
			services.addItem(service);
			showingChoice = false;
		});
	}

	@Override
	public void setChoosenService(final String service)
	{
		SwingUtilities.invokeLater(() -> {
			// The combo box fires its item listener inside this call, so the flag covers exactly
			// the resulting event. A name not in the list leaves the selection unchanged.
			showingChoice = true;
			services.setSelectedItem(service);
			showingChoice = false;
		});
	}

	/**
	 * Stops the refresh; the window stays open and keeps sending commands.
	 */
	@Override
	public void teardown()
	{
		if (refresh != null)
		{
			// Passing false lets a read already running finish, so one last label update may still
			// arrive after teardown.
			refresh.cancel(false);
		}
	}
}
