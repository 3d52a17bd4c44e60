/*
 * Reads the flag word of a network interface from its sysfs flags file and tests single bits of
 * it, so callers can ask whether the interface is up or is a loopback.
 */
package com.pelvitec.util;

import com.pelvitec.crypto.TaggedLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class NetInterfaceFlags
{
	private static final TaggedLogger logger = TaggedLogger
			.getInstance(NetInterfaceFlags.class);

	public static boolean isInterfaceUp(String iface)
	{
		return hasFlag(iface, 0x0001 /* IFF_UP */);
	}

	public static boolean isLoopback(String iface)
	{
		return hasFlag(iface, 0x0008 /* IFF_LOOPBACK */);
	}

	private static boolean hasFlag(String iface, int mask)
	{
		// Any failure leaves this false, so a missing interface or unparsable text reads as "flag
		// not set".
		boolean result = false;
		try
		{
			ByteArrayOutputStream baos = readFileBytes("/sys/class/net/"
					+ iface + "/flags");
			String flgStr = baos.toString("UTF-8").trim();
			// Example: "0x1003" parses as hex to 0x1003, which has the up bit 0x0001 set but not
			// the loopback bit 0x0008; text without the prefix is read as decimal.
			int flg = flgStr.startsWith("0x") ? Integer.parseInt(
					flgStr.substring(2), 16) : Integer.parseInt(flgStr);
			result = (flg & mask) != 0;
		} catch (Exception e)
		{
			if (TaggedLogger.isErrorEnabled())
			{
				logger.errorFromThrowable(e);
			}
		}
		return result;
	}

	private static ByteArrayOutputStream readFileBytes(String fileName)
			throws IOException
	{
		RandomAccessFile rf = null;
		try
		{
			rf = new RandomAccessFile(fileName, "r");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					(int) rf.length());
			byte[] buf = new byte[8192];
			while (true)
			{
				int n = rf.read(buf);
				if (n == -1) break;
				baos.write(buf, 0, n);
			}
			return baos;
		} finally
		{
			rf.close();
		}
	}
}
