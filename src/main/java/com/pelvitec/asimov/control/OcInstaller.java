/*
 * Concrete installer that creates the OC base directory and then installs the required assets in
 * order: dispatchers config, CRCS schema version, TC public key and easylist. Each step runs only
 * if the previous one succeeded, and the first failure returns false. Once all four succeed, the
 * OCD binary is updated as needed, and whether it was replaced is stored as the stop-pending flag.
 */
package com.pelvitec.asimov.control;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.FileSystemUtils;

import java.io.File;

public class OcInstaller extends AssetInstaller
{
    private static final TaggedLogger log = TaggedLogger.getInstance(OcInstaller.class);
    
    public OcInstaller(OcInstallState installer)
    {
    	super(installer);
    }
	
	/**
     * Copies the necessary Open Channel assets to the right place and updates
     * the OCD binary if needed.
     * 
     * @return true if the assets are extracted successfully, false otherwise.
     */
    @Override
    public final boolean hasOpenChannelPermission()
    {
        boolean ret = false;

        long startTime = System.currentTimeMillis();
        // Checked before installDispatchers writes the file, so it reflects the state before this
        // run.
        firstInstall = !new File(OcInstallState.getDispatchersCfgPath()).exists();

        try
        {

            if (isSupported() && installDispatchers())
            {
                
                if (installCrcsSchemaVersion())
                {
                    
                    if (installTcPubKey())
                    {
                        
                        if (installEasylist())
                            ret = true;
                        else
                            return false;
                        
                    }
                    else
                        return false;
                    
                }
                else
                    return false;
                
            }
            else
                return false;
            
            // Its result does not change the return value, since ret is already true once easylist
            // is installed.
            config.setStopPending(installOcd());

        }
        catch (Exception e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.errorWithThrowable("Error installing OC. ", e);
            }
            ret = false;
        }
        finally
        {

            // Also runs on the early false returns, so the duration is logged on every path.
            long stopTime = System.currentTimeMillis();
            if (TaggedLogger.isDebugEnabled())
            {
                log.debug(String.format("OC install took %d ms", stopTime - startTime));
            }
        }

        return ret;
    }

    /**
     * Creates the OC base directory if it does not exist yet.
     * 
     * @return true if the directory exists or was created
     */
    @Override
    public final boolean isSupported()
    {
        // Returns false only when the directory is missing and cannot be created.
        if (!new File(OcInstallState.getBaseDir()).exists())
        {
            boolean result = true;
            String baseDir = OcInstallState.getBaseDir();
            if (!FileSystemUtils.createDirectory(baseDir))
            {
                if (TaggedLogger.isErrorEnabled())
                {
                    log.error("failed to create dir" + baseDir);
                }
                result = false;
            }
            if (!result)
            {
                return result;
            }
        }
        return true;
    }
}
