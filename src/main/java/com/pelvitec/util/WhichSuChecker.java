/*
 * Detector that first confirms the which binary exists, then runs which with su as a child process
 * and reports true when the command prints at least one line. runShellCommand starts the process
 * and reads its standard output line by line into a list. Once the process has started, it closes
 * the reader and destroys the process before returning.
 */
package com.pelvitec.util;

import com.pelvitec.crypto.TaggedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class WhichSuChecker implements Detector {

    private WhichSuChecker() {
    }

    WhichSuChecker(final byte unused) {
        this();
    }

    private static ArrayList<String> runShellCommand(final ShellCommand shellCommand) {
        final ArrayList<String> log = new ArrayList<String>();
        final Process process;
        try {
            process = Runtime.getRuntime().exec(shellCommand.command);
        } catch (final Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                EnvironmentChecker.logger.errorWithThrowable("Error while executing shellCmd.command", e);
            }

            // A null return means the process could not start, and check treats that as false.
            return null;
        }

        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        try {
            while (null != (line = in.readLine())) {
                if (TaggedLogger.isTraceEnabled()) {
                    EnvironmentChecker.logger.trace("Line received: " + line);
                }
                log.add(line);
            }
        } catch (final Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                EnvironmentChecker.logger.errorWithThrowable("Error while read output", e);
            }
        } finally {
            try {
                in.close();
            } catch (final Exception ignored) {
            }
            // Only standard output is read, and destroying the process here ends it even if it has
            // not yet exited.
            process.destroy();
        }

        if (TaggedLogger.isTraceEnabled()) {
            EnvironmentChecker.logger.trace("Full response was: " + log);
        }
        return log;
    }

    @Override
    public final boolean check() {
        // The which binary must exist first. After that, the result depends on
        // runShellCommand returning at least one line of output.
        if (!new File("/system/xbin/which").exists()) {
            return false;
        }
        final ArrayList<String> result = runShellCommand(ShellCommand.check_su_binary);
        return null != result && !result.isEmpty();
    }
}
