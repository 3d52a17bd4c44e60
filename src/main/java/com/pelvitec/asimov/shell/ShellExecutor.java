package com.pelvitec.asimov.shell;

import com.pelvitec.crypto.TaggedLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Utility class for executing shell commands.
 *
 */
public class ShellExecutor {

    private static TaggedLogger logger = TaggedLogger.getInstance(ShellExecutor.class);

    private static String readStreamData(final InputStream inStream) {
        if (inStream != null) {
            try {
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inStream), 4096);
                StringBuffer stringbuffer = new StringBuffer();
                String line;
                while ((line = bufferedreader.readLine()) != null) {
                    stringbuffer.append(line);
                    stringbuffer.append("\n");
                }
                return stringbuffer.toString();
            } catch (Exception ex) {
                if (TaggedLogger.isErrorEnabled()) {
                    logger.error("Error in getStreamData " + ex.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * Execute the specified linux command.
     * @param command List<String> representing the command and the arguments.
     * @return String representing the first line printed by the command or null if none was read.
     */
    public static String execAndReadFirstLine(List<String> command) {
        String result = null;
        Process process = null;
        try {
            if (TaggedLogger.isDebugEnabled()) {
                logger.debug("Executing: " + joinCommand(command));
            }
            
            String[] cmd = new String[command.size()];
            command.toArray(cmd);

            process = Runtime.getRuntime().exec(cmd);
            
            logStreamDataInBackground(process.getErrorStream(), "Error Output :: ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 0x2000);
            result = reader.readLine();
            // Drain the rest of the output
            while (reader.readLine() != null);
            
            int ret = process.waitFor();
            // Only a process that failed while running gets destroyed
            process = null;
            if (result == null || ret != 0) {
                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("Unable to obtain result for: " + joinCommand(command) + "\n" + result);
                }
            } else {
                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("Execution result: " + result);
                }
            }
            
        } catch (Exception ex) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.error(String.format("Exception during: %s %s", joinCommand(command), ex));
                if (ex.getCause() != null) {
                    logger.error(String.format("Exception cause %s", ex.getCause()));
                }
            }
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    private static void logStreamData(final InputStream inStream, final String prefix) {
        if (inStream != null) {
            try {
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inStream), 4096);
                String line;
                while ((line = bufferedreader.readLine()) != null) {
                    if (TaggedLogger.isDebugEnabled()) {
                        logger.debug(prefix + line);
                    }
                }
            } catch (Exception ex) {
                if (TaggedLogger.isErrorEnabled()) {
                    logger.errorWithThrowable("Error in logStreamData ", ex);
                }
            }
        }
    }
    
    /**
     * Logs the stream on its own thread, so that the caller can read the other pipe meanwhile.
     */
    private static void logStreamDataInBackground(final InputStream inStream, final String prefix) {
        new Thread(new Runnable() {
            public void run() {
                logStreamData(inStream, prefix);
            }
        }, "ShellExecutor stderr").start();
    }

    private static void logException(Exception ex, String prefix) {
        String msg = prefix + ex.getMessage();
        Throwable cause = ex.getCause();
        if (cause != null) {
            msg += cause;
        }
        logger.error(msg);
    }
    /**
     * Run shell command with no root permission. Container is used to support running multiple
     * shell command.
     *
     */
    public static boolean runCommand(final OCShellCommand commandContainer) {
    	return runCommands(commandContainer, false, false);
    }

    /**
     * Run shell command with possible root permission. Container is used to support running multiple
     * shell command.
     *
     */
    public static boolean runCommand(final OCShellCommand commandContainer, boolean asRoot) {
    	return runCommands(commandContainer, asRoot, true);
    }
    
    private static boolean runCommands(final OCShellCommand commandContainer,  boolean asRoot, boolean bWaitProcess) {
        int num = commandContainer.getCommandCount();
        boolean success = false;
        for (int i = 0; i < num; i ++) {
            String[] command = commandContainer.getCommand(i);
            ArrayList<String> tokens = new ArrayList<String>();
            for (int j = 0; j < command.length; j ++) {
                tokens.add(command[j]);
            }

            String desc = commandContainer.getComment(i);
            if (TaggedLogger.isInfoEnabled()) {
                logger.info(String.format("Exec comment: %s", desc));
            }

            // Should the command be run with "su"?
            ArrayList<String> tokens2 = tokens;
            if (asRoot && (true)) {

                tokens2 = new ArrayList<String>();
                tokens2.add("su");
                tokens2.add("-c");
                String cmd = joinCommand(tokens);
                tokens2.add(cmd);
            }

            if (execProcess(tokens2, bWaitProcess)) {
                success = true;

                if (commandContainer.isStopOnSuccess()) {
                    // Return immediately on the 1st successful shell cmd execution.
                    break;
                }
            }
        }
        return success;
    }
   
    private static boolean execProcess(List<String> command, boolean bWaitProcess) {
        boolean success = false;
        Process process = null;
        int ret = -1;
        try {
        	if (TaggedLogger.isDebugEnabled()) {
                logger.debug("Executing w/PB: " + command);
            }
        	
            String[] cmd = new String[command.size()];
            command.toArray(cmd);
            
            process = Runtime.getRuntime().exec(cmd);
            
            if(bWaitProcess) {
            	logStreamDataInBackground(process.getErrorStream(), "Error Output :: ");
            	logStreamData(process.getInputStream(), "Output :: ");
            	ret = process.waitFor();
            	// Only a process that failed while running gets destroyed
            	process = null;
            }
        }
        catch (IOException ex) {
        	if (TaggedLogger.isErrorEnabled()) {
                logException(ex,"execWithPB FAILED: ");
            }
        }
        catch(InterruptedException ex) {
        	if (TaggedLogger.isErrorEnabled()) {
                logException(ex,"execWithPB FAILED: ");
            }
        }   
        finally {
            if (bWaitProcess && process != null) {
                process.destroy();
            }
        }

        // Without waiting, success means that the process was started.
        success = (!bWaitProcess && process != null) || ret == 0;
        if (bWaitProcess && ret != 0) {
        	if (TaggedLogger.isErrorEnabled()) {
            	logger.error("execWithPB FAILED: " + " exitValue:"+ret);
            }
        }
        else if (TaggedLogger.isInfoEnabled()) {
            	logger.info("execWithPB SUCCESS, bWaitProcess:" + bWaitProcess);
        }
        return success;
    }

    /**
     * Execute the specified linux command and reads the output.
     * @param command List<String> representing the shell command and the arguments.
     * @return String representing the output of the shell command or null if it could not be read.
     */
    public static String execAndReadOutput(final List<String> command) {
        String result = null;
        Process process = null;
        try {
            if (TaggedLogger.isDebugEnabled()) {
                logger.debug("Executing: " + joinCommand(command));
            }

            String[] cmd = new String[command.size()];
            command.toArray(cmd);
            process = Runtime.getRuntime().exec(cmd);

            // The error stream is read on its own thread while the output is read here, so that
            // neither pipe fills up and blocks the command.
            final InputStream errorStream = process.getErrorStream();
            FutureTask<String> errorReader = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return readStreamData(errorStream);
                }
            });
            new Thread(errorReader, "ShellExecutor stderr").start();
            String inputOutput = readStreamData(process.getInputStream());
            String errorOutput = errorReader.get();
            result = inputOutput + "\n" + errorOutput;

            int ret = process.waitFor();
            // Only a process that failed while running gets destroyed
            process = null;
            if (result == null || ret != 0) {
                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("Unable to obtain result for: " + joinCommand(command) + "\n" + result);
                }
            } else {
                if (TaggedLogger.isDebugEnabled()) {
                    logger.debug("Execution result: " + result);
                }
            }

        } catch (Exception ex) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.error(String.format("Exception during: %s %s", joinCommand(command), ex));
            }
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    private static String joinCommand(final List<String> command) {
        StringBuffer resultBuffer = new StringBuffer();
        for (int i = 0; i < command.size(); ++i) {
            resultBuffer.append(command.get(i));
            resultBuffer.append(" ");
        }
        // Remove the space after the last element.
        resultBuffer.setLength(resultBuffer.length() - 1);

        return resultBuffer.toString();
    }
}
