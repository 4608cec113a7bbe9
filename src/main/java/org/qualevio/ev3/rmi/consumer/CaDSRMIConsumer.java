/*
 * Forwards gripper, horizontal, vertical and ultrasonic calls to remote objects resolved through
 * CaDSRobotBroker for one robot service ID, and serves a Swing GUI as all of its control
 * interfaces. main parses host, port, ID and refresh options, then on the Swing event thread
 * builds the consumer and frame and calls register, which lists the available services, settles on
 * an ID and resolves the four stubs. Every forwarding method first waits on a one-shot latch that
 * callGripperComponents releases, so early calls block until the stubs are set. When a remote call
 * throws, the error is logged and that stub is resolved again, but the failed call is not
 * repeated.
 */
package org.qualevio.ev3.rmi.consumer;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.qualevio.ev3.gui.ICaDSRobotGUIUpdater;
import org.qualevio.ev3.gui.swing.CaDSRobotGUISwing;
import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveGripper;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveHorizontal;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIMoveVertical;
import org.qualevio.ev3.rmi.generated.cadSRMIInterface.IIDLCaDSEV3RMIUltraSonic;

public class CaDSRMIConsumer
		implements IIDLCaDSEV3RMIMoveGripper, IIDLCaDSEV3RMIMoveHorizontal,IIDLCaDSEV3RMIMoveVertical, IIDLCaDSEV3RMIUltraSonic, ICaDSRMIConsumer
{
	/**
	 * Static, so shared by every instance; register sets it, and callGripperComponents and update
	 * need it set.
	 */
	private static ICaDSRobotGUIUpdater gui = null;
	private IIDLCaDSEV3RMIMoveGripper gripper = null;
	private IIDLCaDSEV3RMIMoveHorizontal horizontal = null;
	private IIDLCaDSEV3RMIMoveVertical vertical = null;
	private IIDLCaDSEV3RMIUltraSonic ultraSonic = null;
	/**
	 * Looks up the remote objects by service ID and interface name, for the host and port given to
	 * the constructor.
	 */
	private CaDSRobotBroker aBroker = null;
	/**
	 * Service ID in use; register may replace it with another found service and update replaces it
	 * on request.
	 */
	private String aID;
	/**
	 * Count of one: every await blocks until callGripperComponents counts it down, then returns at
	 * once; later countdowns have no effect.
	 */
	private final CountDownLatch latch;
	private static CaDSRMIConsumer consumer;
	private static CaDSRobotGUISwing frame;
	/**
	 * GUI refresh period in milliseconds from -Gr; zero or below leaves the refresh off.
	 */
	private static int refreshRate = -1;

	public CaDSRMIConsumer(String aId, String aHost, int aPort)
	{
		aBroker = new CaDSRobotBroker(aHost, aPort);
		aID = aId;
        latch = new CountDownLatch(1);
	}

	/**
	 * Waits for the stubs, then forwards the close and returns -1 whatever the remote side does.
	 * Being synchronized, a caller blocked on the latch holds this object's lock, but register and
	 * callGripperComponents are not synchronized and can still release the latch.
	 */
	@Override public synchronized int closeGripper(int anID) 
	{
	    try
	    {
	        latch.await();
	    } 
	    catch (InterruptedException anException)
	    {
	        // An interrupted wait is only logged; the call below still goes ahead.
	        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " wait failed");
	    }
	    
	    try
	    {
	        gripper.closeGripper(anID);
	    }
	    catch (Exception anException)
	    {
	        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " .. retry resolve");
	        // Only the stub is replaced; the failed command is not sent again, so the next call
	        // uses the fresh reference.
	        gripper = (IIDLCaDSEV3RMIMoveGripper) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveGripper");
	    }
	    return -1;
	}
	
	@Override public synchronized int openGripper(int anID)
	{
	    try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            gripper.openGripper(anID);
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " .. retry resolve");
            gripper = (IIDLCaDSEV3RMIMoveGripper) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveGripper");
        }
	    return -1;
	}


    /**
     * Queries pass back the remote result and return -1 only when the remote call fails and the
     * stub is re-resolved.
     */
    @Override public synchronized int isGripperClosed() throws Exception
    {
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            return gripper.isGripperClosed();
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveGripper.class.getSimpleName() + " .. retry resolve");
            gripper = (IIDLCaDSEV3RMIMoveGripper) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveGripper");
        }
        return -1;
    }
    
    /**
     * Same wait, forward and re-resolve steps as the gripper commands, for the vertical axis;
     * aPercent is passed on unchecked and the result is -1 in every case.
     */
    @Override public synchronized int moveVerticalToPercent(int anID, int aPercent)
    {        
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveVertical.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            vertical.moveVerticalToPercent(anID,aPercent);
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveVertical.class.getSimpleName() + " .. retry resolve");
            vertical = (IIDLCaDSEV3RMIMoveVertical) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveVertical");
        }
        return -1;
    }

    @Override
    public synchronized int getCurrentVerticalPercent() throws Exception
    {
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveVertical.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            return vertical.getCurrentVerticalPercent();
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveVertical.class.getSimpleName() + " .. retry resolve");
            vertical = (IIDLCaDSEV3RMIMoveVertical) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveVertical");
        }
        return -1;
    }

    
    /**
     * Horizontal counterpart of moveVerticalToPercent, also returning -1 in every case.
     */
    @Override public synchronized int moveHorizontalToPercent(int anID, int aPercent)
    {
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveHorizontal.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            horizontal.moveHorizontalToPercent(anID,aPercent);
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveHorizontal.class.getSimpleName() + " .. retry resolve");
            horizontal = (IIDLCaDSEV3RMIMoveHorizontal) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveHorizontal");
        }
        return -1;
    }
    
    @Override
    public synchronized int getCurrentHorizontalPercent() throws Exception
    {
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIMoveHorizontal.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            return horizontal.getCurrentHorizontalPercent();
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveHorizontal.class.getSimpleName() + " .. retry resolve");
            horizontal = (IIDLCaDSEV3RMIMoveHorizontal) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveHorizontal");
        }
        return -1;
    }
	
    /**
     * Returns the remote occupancy result, or -1 after a failed call.
     */
    @Override public synchronized int isUltraSonicOccupied() throws Exception
    {
        try
        {
            latch.await();
        } 
        catch (InterruptedException anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), IIDLCaDSEV3RMIUltraSonic.class.getSimpleName() + " wait failed");
        }
        
        try
        {
            return ultraSonic.isUltraSonicOccupied();
        }
        catch (Exception anException)
        {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIUltraSonic.class.getSimpleName() + " .. retry resolve");
            ultraSonic = (IIDLCaDSEV3RMIUltraSonic) aBroker.resolve(aID, "IDLCaDSEV3RMIUltraSonic");
        }
        return -1;
    }
    
	/**
	 * Stores the GUI, asks the broker for the gripper services and adds each service ID to the
	 * GUI; with none found the process exits with status -1. If the configured ID is not among
	 * them, aID becomes the key seen last in the map's iteration order, e.g. with "Default"
	 * configured and services "R1" and "R2", whichever of the two is iterated last. The stubs are
	 * then resolved for that ID.
	 */
	@Override public void register(ICaDSRobotGUIUpdater aGui)
	{
		gui = aGui;
		Map<String, Integer> map = aBroker.findGripperServices();
		String nDefaultID = null;
		String nOtherID = null;
		if (map.isEmpty())
		{
		    System.err.println(CaDSRMIConsumer.class.getSimpleName() + ": No Provider found. System shutdown!");
		    System.exit(-1);
		}
		else
		{
		    for (Map.Entry<String, Integer> kv : map.entrySet())
		    {
		        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName(), "register: service -" + kv.getKey());
		        if (aID.equals(kv.getKey()))
		        {
		            nDefaultID = kv.getKey();
		        }
		        // Overwritten on each entry, so it ends as the last key iterated.
		        nOtherID = kv.getKey();
		        gui.addService(kv.getKey());
		    }
		}
		if (nDefaultID == null)
		{
		    System.err.println("Found not default service");
		    if (nOtherID != null)
		    {
		        aID = nOtherID;
		    }
		}
		callGripperComponents();
	}
	
	/**
	 * Resolves all four stubs for the current aID before releasing the latch, so blocked callers
	 * resume with every reference set; needs gui set by register first.
	 */
	public void callGripperComponents()
	{
		gripper = (IIDLCaDSEV3RMIMoveGripper) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveGripper");
		horizontal = (IIDLCaDSEV3RMIMoveHorizontal) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveHorizontal");
		vertical = (IIDLCaDSEV3RMIMoveVertical) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveVertical");
		ultraSonic = (IIDLCaDSEV3RMIUltraSonic) aBroker.resolve(aID, "IDLCaDSEV3RMIUltraSonic");
		latch.countDown();
		gui.setChoosenService(aID);
	}
		
	public void teardown()
	{
		Thread.currentThread().interrupt();
	}

	/**
	 * Stops the horizontal axis and then the vertical axis; each has its own try, so a failure on
	 * one still lets the other be stopped. Returns -1 in every case.
	 */
	@Override public synchronized int stop(int anID)
	{
	    try
	    {
	        latch.await();
	    } 
	    catch (InterruptedException anException)
	    {
	        anException.printStackTrace();
	    }
	    
	    try
	    {
	        horizontal.stop(anID);
	    }
	    catch (Exception anException)
	    {
	        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveHorizontal.class.getSimpleName() + " .. retry resolve");
	        horizontal = (IIDLCaDSEV3RMIMoveHorizontal) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveHorizontal");
	    }
	    
	    try
	    {
	        vertical.stop(anID);
	    }
	    catch (Exception anException)
        {
	        CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName(), "Object is not anymore available " +IIDLCaDSEV3RMIMoveVertical.class.getSimpleName() + " .. retry resolve");
	        vertical = (IIDLCaDSEV3RMIMoveVertical) aBroker.resolve(aID, "IDLCaDSEV3RMIMoveVertical");
        }
		return -1;
	}

	public static void main(String[] args)
	{
		// Defaults: ID "Default", name server on localhost port 4096, GUI refresh off.
		String aID = "Default";
	    String nhost = "localhost";
	    int port = 4096;
	    int argCount = 0;
	    CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.ALWAYS, false, "");
	    System.out.println("[INFO] Prepare for parameter set (use -help for help)");
	    // An odd argument count, other than "-help" alone, is reported and ends the program.
	    if (args.length%2 == 1 && !args[0].equals("-help"))
	    {
	        System.err.println("[ERROR] Invalid parameter set");
	        return;
	    }
	    if (args.length > 0)
	    {
	        if (args[0].equals("-help"))
	        {
	            System.out.println("Help:");
	            System.out.println("-h - Set the hostname for nameserver <default: \"localhost\">");
	            System.out.println("-p - Set the port for nameserver <default: \"4096\">");
	            System.out.println("-ID - Set the default ID  <default: \"Default\">");
	            System.out.println("-Gr - Enable the GUI refresh and set the refresh rate in milli seconds. <default: off>");
	            return;
	        }
	        // Options are read as flag and value pairs.
	        do
	        {
	            // Example: "-h robot -p 5000" sets nhost to robot and port to 5000 in two passes;
	            // a non-numeric value for -p or -Gr makes Integer.valueOf throw
	            // NumberFormatException, which ends main.
	            switch(args[argCount])
	            {
	            case("-h"):
	            {
	                nhost = args[argCount+1];
	                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "Use host " + nhost);
	                break;
	            }
	            case("-p"):
	            {
	                port = Integer.valueOf(args[argCount+1]);
	                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "Use port " + port);
	                break;
	            }
	            case("-Gr"):
	            {
	                refreshRate = Integer.valueOf(args[argCount+1]);
	                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "GUI refresh rate " + refreshRate);
	                break;
	            }
	            case("-ID"):
	            {
	                aID = args[argCount+1];
	                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "Use ID " + aID);
	                break;
	            }
	            default:
	            {
	                // An unknown flag is reported but its value is still skipped, so parsing goes
	                // on with the next pair.
	                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, CaDSRMIConsumer.class.getSimpleName(), "Unknow Parameter" + args[argCount] + " " + args[argCount+1]);
	                System.err.println("[ERROR] Unknow Parameter" + args[argCount] + args[argCount+1]);
	            }
	            }
	            // Stepping by two meets an even argument count exactly, so the loop ends when
	            // argCount equals args.length.
	            argCount = argCount + 2;
	        }
	        while (argCount != args.length);
	    }
	    
	    
	    CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "Start CaDS RMI Consumer");
	    
	    // Runs on the Swing event thread: builds the consumer and its frame, passing the consumer
	    // for all five interface roles, and registers the frame, which resolves the stubs before
	    // returning.
	    class SwingGUI implements Runnable
	    {
	        String aID = "Default";
	        String nhost = "localhost";
	        int port = 4096;
	        
	        SwingGUI(String aId, String aHost, int aPort)
	        {
	            aID = aId;
	            nhost = aHost;
	            port = aPort;
	        }
	        
	        @Override public void run()
	        {
	            try
	            {
	                // Assigns the static consumer and frame, which main reads after invokeAndWait
	                // returns.
	                consumer = new CaDSRMIConsumer(aID,nhost,port);
	                frame = new CaDSRobotGUISwing(consumer,consumer,consumer,consumer, consumer);
	                consumer.register(frame);

	                try
	                {
	                    Thread.currentThread().notifyAll();
	                }
	                catch (IllegalMonitorStateException anIllegalMonitorStateException)
	                {
	                    // monitor not held, nothing to notify
	                }
	                // Sets the interrupt flag of the event thread; once register has returned, gui
	                // holds the frame, so teardown is called on it.
	                Thread.currentThread().interrupt();
	                if(gui != null)
	                {
	                    gui.teardown();
	                }
	            }
	            catch(Exception anException)
	            {
	                anException.printStackTrace();
	            }
	        }
	    }
	    try
	    {
	        // Returns once the GUI thread has created the frame and registered the consumer.
	        SwingUtilities.invokeAndWait(new SwingGUI(aID,nhost,port));
	    }
	    catch (InterruptedException | InvocationTargetException anException)
	    {
	        anException.printStackTrace();
	    }

        try
        {
            // A fixed five-second pause before the optional refresh starts; an interrupt only cuts
            // it short.
            TimeUnit.SECONDS.sleep(5);
        }
        catch (InterruptedException anException)
        {
        }
	    
	    // frame was assigned on the event thread inside invokeAndWait, which has finished by this
	    // point.
	    if (refreshRate > 0)
	    {
	        frame.startGUIRefresh(refreshRate);
	    }
	    CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, CaDSRMIConsumer.class.getSimpleName(), "End CaDS RMI Consumer");
	}

	/**
	 * Records the new ID and re-resolves all four stubs; being synchronized, it waits for any
	 * forwarding call in progress to finish before the stubs change.
	 */
	@Override public synchronized void update(String anID)
	{
		aID = anID;
		callGripperComponents();
		gui.setChoosenService(aID);
	}

}
