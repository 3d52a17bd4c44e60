/*
 * Thread that reads a stream, decoded with the platform default charset, until end of stream. It
 * logs each chunk of up to 1024 characters at info level. Chunks are logged as they are read, so
 * one output line can be split across entries.
 */
package com.pelvitec.asimov.update.installer.strategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.pelvitec.asimov.update.logging.Logger;

public final class StreamPumpThread extends Thread {

    private final InputStreamReader in;

    private final char[] buffer;

    private final Logger log;

    public StreamPumpThread(Logger log, InputStream is) {
        in = new InputStreamReader(is);
        buffer = new char[1024];
        this.log = log;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                final int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                String s = new String(buffer, 0, read);

                if (Logger.isInfoEnabled()) {
                    log.info(s);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
