/*
 * Reads packet counters from the sysfs statistics files of several mobile interfaces. The file
 * lists are built once, in static fields. Each public getter sums the counters of one list through
 * sumCounters, which reads every file with readCounter.
 */
package com.pelvitec.asimov.update.downloader.system;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class NetworkStats {

    /**
     * Default scratch size when the caller passes no buffer. Twenty bytes hold any non-negative
     * long, which has at most 19 decimal digits.
     */
    private static int bufferSize = 20;

    private static final File[] wimaxRxBytes = wimaxFiles("rx_bytes");
    private static final File[] wimaxTxBytes = wimaxFiles("tx_bytes");

    private static final File[] rmnetRxPackets = rmnetFiles("rx_packets");
    private static final File[] rmnetTxPackets = rmnetFiles("tx_packets");
    private static final File[] rmnetRxBytes = rmnetFiles("rx_bytes");
    private static final File[] rmnetTxBytes = rmnetFiles("tx_bytes");

    /**
     * Returns -1 when the file is missing or cannot be read, and 0 when it is empty. Otherwise it
     * parses the leading decimal digits and stops at the first non-digit, such as a trailing
     * newline. For example, 1234 followed by a newline gives 1234.
     */
    private static long readCounter(File f, byte[] buf) {
        if (f == null || !f.exists()) {
            return -1;
        }
        // A buffer from the caller lets many reads share one array; without one, each call
        // allocates its own.
        if (buf == null) {
            buf = new byte[bufferSize];
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            int n = raf.read(buf);
            if (n < 0) {
                return 0;
            }
            long ret = 0;
            for (int i = 0; i < n; i++) {
                byte c = buf[i];
                if (c < '0' || c > '9') {
                    break;
                }
                ret = ret * 10 + c - '0';
            }
            return ret;
        } catch (IOException e) {
            return -1;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static long getMobileRxPackets(byte[] buf) {
        return sumCounters(rmnetRxPackets, buf);
    }

    private static long sumCounters(File[] files, byte[] buf) {
        if (files == null) {
            return 0;
        }
        long ret = 0;
        for (File counter : files) {
            long riv = readCounter(counter, buf);
            // A result of -1 means the interface is absent or unreadable, so it adds nothing. Zero
            // adds nothing either.
            if (riv > 0) {
                ret += riv;
            }
        }
        return ret;
    }

    private static File[] wimaxFiles(String prefix) {
        return new File[] {
                new File(NetworkDevice.WIMAX.getPath() + prefix),
                new File(NetworkDevice.UWBR.getPath() + prefix),
                new File(NetworkDevice.BOND1.getPath() + prefix),
                new File(NetworkDevice.SVNET.getPath() + prefix)
        };
    }

    public static long getMobileTxPackets(byte[] buf) {
        return sumCounters(rmnetTxPackets, buf);
    }

    private static File[] rmnetFiles(String prefix) {
        return new File[]{
                new File(NetworkDevice.RMNET0.getPath() + prefix),
                new File(NetworkDevice.RMNET1.getPath() + prefix),
                new File(NetworkDevice.RMNET2.getPath() + prefix),
                new File(NetworkDevice.RMNET3.getPath() + prefix),
                new File(NetworkDevice.CDMA_RMNET4.getPath() + prefix),
                new File(NetworkDevice.PPP.getPath() + prefix),
                new File(NetworkDevice.PDP.getPath() + prefix),
                new File(NetworkDevice.RMNET_SDIO0.getPath() + prefix)
        };
    }
}
