/*
 * Copies the files the native OC components need onto fixed paths from OcInstallState, taking them
 * from the APK assets, the Java classpath or a custom asset directory, and then applies octal
 * permission strings to them. Public install methods each name a source, a destination and a mode,
 * and pass them to installAsset or installResource. Those helpers delete the old file, stream in
 * the new one through copyStream, and set permissions, stopping with false at the first failed
 * step. installConfig compares MD5 digests so unchanged files are left alone, and installOcd
 * chooses between a custom and a bundled OCD binary. Subclasses supply isSupported and
 * hasOpenChannelPermission; OcInstaller uses the first to create the base directory and the second
 * to run its installs in order and set firstInstall.
 */
package com.pelvitec.asimov.control;

import android.content.res.AssetManager;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.DigestUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

public abstract class AssetInstaller
{
	private static final TaggedLogger log = TaggedLogger.getInstance(AssetInstaller.class);
	/**
	 * Whether this is a new openchannel installation.
	 */
	protected boolean firstInstall = false;
	/**
	 * Install state supplied by the subclass; installOcd reads its custom and asset OCD presence
	 * and mismatch flags, and OcInstaller stores the OCD result back into it as the stop-pending
	 * flag.
	 */
	protected OcInstallState config;
	
	/**
	 * OcInstaller implements this by creating the base directory; installConfig returns false
	 * straight away when it reports false.
	 */
	public abstract boolean isSupported();
	/**
	 * OcInstaller implements this as its full install sequence and returns whether the required
	 * assets were installed.
	 */
	public abstract boolean hasOpenChannelPermission();

	public AssetInstaller(OcInstallState installer)
	{
		config = installer;
	}
	
    /**
     * Stays false until a subclass assigns firstInstall; OcInstaller sets it from whether the
     * dispatchers config existed before that run.
     */
    public final boolean isFirstInstall()
    {
    	return firstInstall;
    }
    
    /**
     * Replaces the OCD binary at OcInstallState.getOcdPath() with the bytes of in, then sets mode
     * 750. A failure opening or copying throws into the catch and leaves ret false, so true means
     * the copy finished and the mode was set. Both streams are closed here, so callers hand over
     * ownership of in and must not use it afterwards.
     */
    private boolean installStream(final InputStream in, String successMsg, String errorMsg)
    {
        boolean ret = false;
        FileOutputStream out = null;
        try
        {

            FileSystemUtils.deleteFileQuietly(OcInstallState.getOcdPath(), featureDisabled());
            out = new FileOutputStream(new File(OcInstallState.getOcdPath()));
            IoUtils.copy(in, out, new byte[8192]);
            String command = OcInstallState.getOcdPath();
            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            // Mode 750 gives the owner full access and the group read and execute; OcRunner later
            // runs this path directly as a command.
            ret = FileSystemUtils.setFilePermissions(command, "750", log);

        }
        catch (Exception e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error("Failed to install OCD, " + e.getMessage());
            }
        }
        finally
        {
            // Closing in here releases the caller's stream even when the copy throws.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }

        if (ret)
        {
            if (TaggedLogger.isInfoEnabled())
            {
                log.info(successMsg);
            }
        }
        else
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error(errorMsg);
            }
        }
        return ret;
    }
    
    /**
     * Compares the MD5 of an installed file with the MD5 of the matching asset; installConfig uses
     * it to skip copying unchanged files. A null digest is logged as nothing installed or nothing
     * in assets. Arrays.equals treats two nulls as equal and a null against a digest as different,
     * so a digest present on one side only counts as changed.
     */
    private static boolean checksumMatches(String file, String resource)
    {
        byte[] fileMd5 = DigestUtil.computeMd5(file);
        byte[] resourceMd5 = readAsset(resource);

        if (TaggedLogger.isDebugEnabled())
        {
            // BigInteger with signum 1 prints the digest as unsigned hex, but leading zero nibbles
            // are dropped, so the logged value can be shorter than 32 characters.
            log.debug((fileMd5 == null) ? "No " + file + " installed" : file + " MD5 = [" + new BigInteger(1, fileMd5).toString(16)
                    + "]");
            log.debug("in assest, " + ((resourceMd5 == null) ? "No " + resource : resource + " MD5 = ["
                    + new BigInteger(1, resourceMd5).toString(16) + "]"));
        }
        return Arrays.equals(fileMd5, resourceMd5);
    }
    
    /**
     * Extracts an asset from the assets directory to the specified destination.
     * 
     * @param assetFilename
     *            path to the asset within the assets directory
     * @param destination
     *            where to extract the asset
     * @param assetType
     *            descriptor of the asset type, for logging purposes
     * @param permissions
     *            permissions to be applied to the extracted file
     * @return true if the asset extraction was successful
     */
    private boolean installAsset(final String assetFilename, final String destination, final String assetType,
            final String permissions)
    {
        boolean ret = false;
        long startTime = System.currentTimeMillis();
        try
        {
            AssetManager am = AppContext.appContext.getAssets();
            // The asset is opened before the delete, so a missing asset throws IOException here
            // and leaves the current destination file untouched.
            final InputStream in = am.open(assetFilename);

            FileSystemUtils.deleteFile(destination, log, featureDisabled());

            // copyStream closes in on every path, so this method never closes it again.
            if (copyStream(in, assetFilename, destination))
            {
                ret = true;
            }
            else
            {
                return false;
            }

            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            // A file that was copied but could not get its mode still makes the whole call return
            // false, although its new contents are already in place.
            if (FileSystemUtils.setFilePermissions(destination, permissions, log))
            {
                ret = true;
            }
            else
            {
                return false;
            }

            OcInstallState.isSupported();

        }
        catch (IOException e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.errorWithThrowable("Error extracting " + assetFilename, e);
            }
            // The finally block still runs after this return, so failed attempts are timed too.
            return false;
        }
        finally
        {
            // Runs on every exit, including the early false returns, so each attempt logs its
            // duration.
            long stopTime = System.currentTimeMillis();
            if (TaggedLogger.isDebugEnabled())
            {
                log.debug(String.format(assetType + " install took %d ms", stopTime - startTime));
            }
        }
        return ret;
    }
    
    /**
     * Returns the MD5 of an asset streamed from the APK, or null when the asset cannot be opened
     * or read; the failure is logged, not thrown.
     */
    private static byte[] readAsset(String asset)
    {
        byte[] ret = null;

        AssetManager am = AppContext.appContext.getAssets();
        InputStream in = null;

        try
        {
            in = am.open(asset);
            ret = DigestUtil.computeMd5(in);
        }
        catch (Exception e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.errorWithThrowable("Error extracting " + asset, e);
            }
        }
        finally
        {
            IoUtils.closeQuietly(in);
        }

        return ret;
    }
    
    /**
     * Reads the installed config.ini as a Java properties file and returns its name entry, which
     * installConfig uses as both the asset name and the file name of a second config file. A load
     * failure is logged and leaves the Properties empty, so it falls through to the default: with
     * no readable file, or with a blank name entry, the result is config.data.
     */
    private static String readFile(String file)
    {
        String name;

        Properties prop = new Properties();
        InputStream input = null;
        try
        {
            input = new FileInputStream(file);
            prop.load(input);
        }
        catch (IOException e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error("load config properties failed:" + e.getMessage());
            }
        }
        finally
        {
            IoUtils.closeQuietly(input);
        }
        name = prop.getProperty("name");
        if (name == null || name.isEmpty())
        {
            name = "config.data";
        }

        return name;
    }
    
    /**
     * Writes in to destination, creating or truncating the file, and closes both streams whatever
     * happens. Any exception, including one from opening the destination, is logged and gives
     * false; the caller owns neither stream afterwards.
     */
    private static boolean copyStream(final InputStream in, String asset, String destination)
    {
        boolean ret = false;
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(destination);
            IoUtils.copy(in, out, new byte[8192]);
            if (TaggedLogger.isInfoEnabled())
            {
                log.info("extracted " + asset + " to " + destination);
            }
            ret = true;
        }
        catch (Exception e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.errorWithThrowable("Error extracting " + asset, e);
            }
        }
        finally
        {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }

        return ret;
    }
    
    /**
     * Extracts a resource from the classpath to the specified destination.
     * 
     * @param resourceFilename
     *            path to the resource within the classpath root
     * @param destination
     *            where to extract the resource
     * @param assetType
     *            descriptor of the asset type, for logging purposes
     * @param permissions
     *            permissions to be applied to the extracted file
     * @return true if the resource extraction was successful
     */
    private boolean installResource(final String resourceFilename, final String destination, final String assetType,
            final String permissions)
    {
        boolean ret = false;
        long startTime = System.currentTimeMillis();

        try
        {
            // The leading slash makes the name absolute, so it is resolved from the classpath root
            // rather than relative to this class's package.
            final InputStream in = getClass().getResourceAsStream("/" + resourceFilename);

            FileSystemUtils.deleteFile(destination, log, featureDisabled());
            if (copyStream(in, resourceFilename, destination))
            {
                ret = true;
            }
            else
            {
                return false;
            }

            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            if (FileSystemUtils.setFilePermissions(destination, permissions, log))
            {
                ret = true;
            }
            else
            {
                return false;
            }

        }
        finally
        {
            // Runs on every exit, so the duration is logged for the early returns as well.
            long stopTime = System.currentTimeMillis();
            if (TaggedLogger.isDebugEnabled())
            {
                log.debug(String.format(assetType + " install took %d ms", stopTime - startTime));
            }
        }
        return ret;
    }
    
    /**
     * Checks the APK assets by opening the entry and closing it at once. A missing entry is logged
     * at debug level and any other IOException as an error; both cases return false.
     */
    private static boolean assetExists(String resource)
    {
        boolean ret = false;
        try
        {
            InputStream in = AppContext.appContext.getAssets().open(resource);
            in.close();
            ret = true;
        }
        catch (FileNotFoundException e)
        {
            if (TaggedLogger.isDebugEnabled())
            {
                log.debug(String.format(resource + " not in asset"));
            }
        }
        catch (IOException e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error(String.format(resource + " not in asset"));
            }
        }
        return ret;
    }
    
    /**
     * This and installConfigSchemaVersion are the classpath fallback that installConfig uses
     * whenever either installed schema file is missing; both files get mode 640.
     */
    private boolean installDeltaSchema()
    {
        return installResource("delta_schema.avsc", OcInstallState.getDeltaSchemaPath(),
                "Delta schema", "640");
    }
    
    private boolean installConfigSchemaVersion()
    {
        return installResource("config_schema.version", OcInstallState.getConfigSchemaVersionPath(),
                "Schema version file", "640");
    }
    
    /**
     * Installs the OCD binary from a file in the custom asset directory; the directory path is
     * joined to "ocd" with no separator added. A missing file is logged and gives false; otherwise
     * installStream takes over and closes the opened stream.
     */
    private boolean installCustomOcd()
    {
        boolean ret = false;
        try
        {
            final InputStream in = new FileInputStream(OcInstallState.getAssetDirPath() + "ocd");
            ret = installStream(in, "OCD binary successfully updated from custom assets",
                    "Failed to install OCD from custom assets");
        }
        catch (FileNotFoundException e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error("Failed to install OCD from custom assets, " + e.getMessage());
            }
        }

        return ret;
    }
    
    /**
     * Works like installCustomOcd, but the binary comes from the APK asset named ocd, and any
     * IOException while opening it gives false.
     */
    private boolean installAppOcd()
    {
        boolean ret = false;
        try
        {
            final InputStream in = AppContext.appContext.getAssets().open("ocd");
            ret = installStream(in, "OCD binary successfully updated from application assets",
                    "Failed to install OCD from application assets");
        }
        catch (IOException e)
        {
            if (TaggedLogger.isErrorEnabled())
            {
                log.error("Failed to install OCD from application assets, " + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Passed to each delete helper that runs before a file is rewritten.
     */
    private boolean featureDisabled()
    {
        return OcInstallState.isFeatureDisabled();
    }

    /**
     * Mode 440 leaves the dispatchers config readable by owner and group and writable by neither.
     * OcInstaller installs it first and uses the file's earlier absence to set firstInstall.
     */
    public final boolean installDispatchers()
    {
        boolean ret = installAsset("dispatchers_default.cfg", OcInstallState.getDispatchersCfgPath(),
                "Dispatchers config", "440");
        return ret;
    }

    /**
     * Tcpdump is copied from the assets with mode 760, which gives the owner full access and the
     * group read and write.
     */
    public final boolean installTcpdump()
    {
        final String destination = OcInstallState.getTcpdumpPath();
        if (!config.hasOpenChannelPermission())
        {
            OcInstallState.isSupported();
        }
        boolean ret = installAsset("tcpdump", destination, "Tcpdump", "760");
        return ret;
    }

	/**
	 * Chooses the OCD source: a custom binary takes precedence over the bundled asset, and either
	 * is copied only when its mismatch flag is set. Returns true only when a copy was attempted
	 * and succeeded; OcInstaller stores this as the stop-pending flag. When nothing was copied,
	 * the binary already at the OCD path just has its mode reset to 750. Example: a custom binary
	 * that is present and matching gives false with no copy, even if the bundled asset would
	 * mismatch.
	 */
	public final boolean installOcd()
    {
		boolean ret = false;
        boolean needRestart = false;
        if (config.isCustomOcdPresent())
        {
            if (config.isCustomOcdMismatched())
            {
                if (TaggedLogger.isInfoEnabled())
                {
                    log.info("OCD binary will be updated from custom assets...");
                }
                // Set before the copy, so a failed copy also skips the mode reset below.
                needRestart = true;
                ret = installCustomOcd();
            }
            else
            {
                if (TaggedLogger.isInfoEnabled())
                {
                    log.info("No need to update OCD binary");
                }
            }
        }
        else if (config.isAssetOcdPresent())
        {
            if (config.isAssetOcdMismatched())
            {
                if (TaggedLogger.isInfoEnabled())
                {
                    log.info("OCD binary will be updated from application assets...");
                }
                needRestart = true;
                ret = installAppOcd();
            }
            else
            {
                if (TaggedLogger.isInfoEnabled())
                {
                    log.info("No need to update OCD binary");
                }
            }
        }
        else
        {
            if (TaggedLogger.isInfoEnabled())
            {
                log.info("No need to update OCD binary");
            }
        }
        if (!needRestart)
        {
            final String command = OcInstallState.getOcdPath();
            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            if (!config.hasOpenChannelPermission())
            {
                OcInstallState.isSupported();
            }

            FileSystemUtils.setFilePermissions(command, "750", log);
        }
        return ret;
    }
    
    /**
     * Installs the configuration files from the assets where needed.
     * 
     * @return true if the assets are in place
     */
    public final boolean installConfig()
    {
    	// The destinations below live in the base directory, which OcInstaller creates in
    	// isSupported.
    	if (!isSupported())
        {
    		if (TaggedLogger.isErrorEnabled())
            {
    			log.error("createOCDir failed");
            }
            return false;
        }
    	
    	if (TaggedLogger.isDebugEnabled())
        {
    		log.debug("Configuration sync mode:" +
                       (AppContext.appContext.getResources().getInteger(R.integer.configuration_sync_server) != 0 ?
                        " server" : " client") +
                       ", file_override:" +
                       (AppContext.appContext.getResources().getInteger(R.integer.configuration_file_override) != 0 ?
                        " yes" : " no"));
            log.debug("Configuration file: " + OcInstallState.getConfigIniPath() +
            			(FileSystemUtils.fileExists(OcInstallState.getConfigIniPath()) ? " exist" : " not_exist"));
            log.debug("Configuration file: " + OcInstallState.getDeltaSchemaPath() +
            			(FileSystemUtils.fileExists(OcInstallState.getDeltaSchemaPath()) ? " exist" : " not_exist"));
            log.debug("Configuration file: " + OcInstallState.getConfigSchemaVersionPath() +
            			(FileSystemUtils.fileExists(OcInstallState.getConfigSchemaVersionPath()) ? " exist" : " not_exist"));
        }
    	
    	// A value of 0 selects client mode, where config.ini, the file it names and the schema
    	// files come from the assets; any other value only runs the classpath schema fallback.
    	if (AppContext.appContext.getResources().getInteger(R.integer.configuration_sync_server) == 0)
        {
    		String sourceConfig = "config.ini";
    		String destConfig = OcInstallState.getConfigIniPath();
    		
    		// Short-circuit: installAsset runs only when the digests differ, and the method fails
    		// only when that copy fails.
    		if (!checksumMatches(destConfig, sourceConfig) && !installAsset(sourceConfig, destConfig,
	                sourceConfig, "640"))
	        	return false;
		    
	    	// The installed config.ini names a second file. For example, name=extra.cfg sends the
	    	// asset extra.cfg to extra.cfg in the base directory, and a missing name uses
	    	// config.data.
	    	final String fileName = readFile(destConfig);
	        sourceConfig = fileName;
	        destConfig = OcInstallState.getBaseDir() + File.separator + fileName;

	        if (!checksumMatches(destConfig, sourceConfig) && !installAsset(sourceConfig, destConfig,
	                sourceConfig, "640"))
	        	return false;
	        
	        // The assets replace the installed schema files only when both schema entries exist
	        // there; otherwise the state of each is just logged.
	        if (assetExists("delta_schema.avsc") && assetExists("config_schema.version"))
	        {
	            if (!checksumMatches(OcInstallState.getDeltaSchemaPath(), "delta_schema.avsc")
	                    && !installAsset("delta_schema.avsc", OcInstallState.getDeltaSchemaPath(),
	                            "delta_schema.avsc", "640"))
	                return false;

	            if (!checksumMatches(
	                    OcInstallState.getConfigSchemaVersionPath(), "config_schema.version")
	                    && !installAsset("config_schema.version",
	                            OcInstallState.getConfigSchemaVersionPath(), "config_schema.version",
	                            "640"))
	                return false;
	        }
	        else
	        {
	            if (TaggedLogger.isDebugEnabled())
	            {
	                log.debug("asset config schema "
	                        + (assetExists("delta_schema.avsc") ? "exist" : "not_exist")
	                        + ",asset config schema version "
	                        + (assetExists("config_schema.version") ? "exist" : "not_exist"));
	            }
	        }
	        
	        // If either installed schema file is still missing, both are copied from the
	        // classpath.
	        if (!FileSystemUtils.fileExists(OcInstallState.getDeltaSchemaPath())
	                || !FileSystemUtils.fileExists(OcInstallState.getConfigSchemaVersionPath()))
	        {
	            if (!installDeltaSchema())
	                return false;
	            if (!installConfigSchemaVersion())
	                return false;
	        }
        }
    	else
    	{
    	    if (!FileSystemUtils.fileExists(OcInstallState.getDeltaSchemaPath())
    	            || !FileSystemUtils.fileExists(OcInstallState.getConfigSchemaVersionPath()))
		    {
		        if (!installDeltaSchema())
		            return false;
        
		        if (!installConfigSchemaVersion())
		            return false;
		    }
	    }
    	
    	// suspicious.cfg and easyprivacy.txt are optional: each is skipped when absent from the
    	// assets, but when present it is copied on every run with no checksum check.
    	String sourceConfig = "suspicious.cfg";
        String destConfig = OcInstallState.getBaseDir() + File.separator + "suspicious.cfg";

        if (assetExists(sourceConfig) && !installAsset(sourceConfig, destConfig,
                sourceConfig, "640"))
            return false;

        sourceConfig = "easyprivacy.txt";
        destConfig = OcInstallState.getBaseDir() + File.separator + "easyprivacy.txt";

        if (assetExists(sourceConfig) && !installAsset(sourceConfig, destConfig,
                sourceConfig, "640"))
            return false;
        
        return true;
    }
    
    /**
     * This comes from the classpath rather than the assets; OcInstaller requires it right after
     * the dispatchers config.
     */
    public final boolean installCrcsSchemaVersion()
    {
        return installResource("crcs_schema.version", OcInstallState.getCrcsSchemaVersionPath(),
                "Crcs schema version file", "640");
    }
    
    /**
     * The TC public key and easylist are copied from the assets with mode 640, and both are
     * required steps in OcInstaller's sequence.
     */
    public final boolean installTcPubKey()
    {
        return installAsset("tc_pub_key.pem", OcInstallState.getTcPubKeyPath(), "TC pub key", "640");
    }
    
    public final boolean installEasylist()
    {
        return installAsset("easylist.txt", OcInstallState.getEasylistPath(), "Easylist text", "640");
    }
}
