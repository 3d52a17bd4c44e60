package com.pelvitec.asimov.control;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.FileSystemUtils;

public class OcRunner extends ControllerManager
{
	private static final TaggedLogger log = TaggedLogger.getInstance(OcRunner.class);
	
	public OcRunner(OcInstallState installer)
    {
    	super(installer);
    }
	
	/**
     * Starts the OCD binary unless a restart is pending and waits for the controller process.
     * 
     * @return true if the controller process was found, false otherwise.
     */
    @Override
    public final boolean hasOpenChannelPermission()
    {
        boolean ret = false;
        
        // With a restart pending, ocd is not executed here and only the wait for occ runs. The
        // result is stored in the persistent present property.
        if (config.isRestartPending() || FileSystemUtils.executeCommand(OcInstallState.getOcdPath()))
        {
            // wait for the occ controller process to show up
            ret = FileSystemUtils.waitForOutput(processNames, "occ");
            markPresent(ret, true);
        }
        else
        {
            ret = false;
            if (TaggedLogger.isErrorEnabled())
                log.error("Failed to exec ocd");
        }
        
        return ret;
    }
    
    /**
     * Shuts down the OC controller if OCD is running.
     */
	@Override
	public final void isSupported()
	{
		// The pending flag is passed as needAuth: true restarts through OCEngine, and false sends
		// SHU over the control socket.
		if (OcInstallState.isOcdRunning())
			setRestartPending(config.isRestartPending());
	}
}
