/*
 * Installs by running pm install with -r, which replaces the installed package, and waits for the
 * process to finish. The result is only logged.
 */
package com.pelvitec.asimov.update.installer.strategy;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import com.pelvitec.asimov.update.logging.Logger;

class PmInstaller implements Installer {

    private static final Logger log = Logger.forClass(PmInstaller.class);

    @Override
    public final void install(final Uri uri) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        // Only file: URIs are accepted, since pm takes a filesystem path. Any other scheme throws
        // IllegalArgumentException.
        if (!scheme.equals(ContentResolver.SCHEME_FILE)) {
            throw new IllegalArgumentException("Only file: URI supported");
        }
        String[] cmd = new String[] {
                "/system/bin/pm", "install", "-r", path
        };
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            InputStream in = process.getInputStream();
            InputStream err = process.getErrorStream();
            // Each of the process's output and error streams is drained on its own thread, so the
            // child cannot block on a full pipe before waitFor returns.
            new StreamPumpThread(log, in).start();
            new StreamPumpThread(log, err).start();
            int ret = process.waitFor();
            if (Logger.isInfoEnabled()) {
                log.info("Return value: " + ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the InterruptedException cleared.
            Thread.currentThread().interrupt();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
