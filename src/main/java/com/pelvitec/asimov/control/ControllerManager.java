/*
 * Base for the classes that stop and start the occ controller process, holding the shared
 * OcInstallState. setRestartPending looks up the occ pid from a process listing. If occ is
 * running, it either asks OCEngine to restart the controller or sends SHU over fresh
 * ControlConnections up to five times, waiting for the process after a successful send. OcRunner
 * implements the abstract pair: it shuts down a running OCD, then starts the binary and records
 * the result with markPresent.
 */
package com.pelvitec.asimov.control;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.FileSystemUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class ControllerManager
{
	private static final TaggedLogger log = TaggedLogger.getInstance(ControllerManager.class);
	/**
	 * Passed to every pid lookup and process wait together with the occ process name.
	 */
	protected static final List<String> processNames = Arrays.asList("/system/bin/ps", "occ");
	
	protected static void setRestartPending(boolean needAuth)
	{
		final String blockedPid = FileSystemUtils.getPidOf(processNames, "occ", log);

		if (!"notrunning".equals(blockedPid))
		{
			if (needAuth)
				OCEngine.restartOCController();
			else
			{
				boolean shutDownOK = false;
				byte retries = 1;

				// At most five attempts, with a one-second pause after each failure except the
				// last, so four pauses at most. Each attempt opens and closes its own connection.
				while (retries <= 5 && !shutDownOK)
				{
					ControlConnection ctrlConn = null;

					try
					{
						ctrlConn = ControlConnection.create();
						ctrlConn.connect();
						ctrlConn.sendShutdown();
						if (TaggedLogger.isDebugEnabled())
							log.debug("Sending SHU to controller via oc1");
						FileSystemUtils.waitForProcess(processNames, "occ", blockedPid, log);
						shutDownOK = true;
					}
					catch (IOException e)
					{
						if (TaggedLogger.isErrorEnabled())
							log.errorWithThrowable(
								String.format("Exception while sending shutdown message via oc1 connection (retries: %d/%d)", retries,
									5), e);
					}
					finally
					{
						ControlConnection.closeSocket(ctrlConn);
					}

					if (!shutDownOK)
					{
						if (retries >= 5)
							break;

						++retries;

						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							// do nothing
						}
					}
				}
			}
		}
	}

	protected OcInstallState config;
	
	public abstract void isSupported();
	
	public abstract boolean hasOpenChannelPermission();
	
	/**
	 * Marks Open Channel OCD binary present or not.
	 * 
	 * @param value
	 *            a boolean to mark present or not
	 * @param persistent
	 *            if present value must be persistent
	 */
	public static void markPresent(boolean value, boolean persistent)
	{
		FileSystemUtils.setSystemProperty("openchannel.ocd.present", value ? "1" : "0", persistent);
	}
	
	public ControllerManager(OcInstallState installer)
	{
		config = installer;
	}
	
}
