package com.pelvitec.util;

import com.pelvitec.crypto.TaggedLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs detectors in list order and stops at the first one that returns true.
 */
public class EnvironmentChecker
{
	private static ArrayList<Detector> checks;
	static TaggedLogger logger = TaggedLogger.getInstance(EnvironmentChecker.class);

	public static boolean check()
	{
		ArrayList<Detector> detectors = getChecks();

		for (Detector current : detectors)
		{
			if (current.check())
			{
				logger.trace(current.getClass().getSimpleName() + ": returns true");
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * @param paths
	 *            paths checked in order until one does not exist
	 * @return last of the leading existing paths, or null if the first does
	 *         not exist
	 */
	static String lastExistingPath(String[] paths)
	{
		// For {"/a", "/a/b", "/a/b/c"} where only /a and /a/b exist, the result is "/a/b". A path
		// whose check throws is skipped and the loop continues.
		String res = null;
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				if (new File(paths[i]).exists())
				{
					res = paths[i];
				} else
				{
					break;
				}
			} catch (Exception e)
			{
				logger.traceWithException("Unknown exception probably IO: ", e);
			}
		}
		return res;
	}

	/**
	 * Built once under the class lock. The order added here is the order check() tries them.
	 */
	private synchronized static ArrayList<Detector> getChecks()
	{
		if (null == checks)
		{
			checks = new ArrayList<Detector>();
			checks.add(new DetectorOne());
			checks.add(new WhichSuChecker((byte) 0));
			checks.add(new DetectorTwo());
			checks.add(new SudoBinaryChecker((byte) 0));
		}
		return checks;
	}
}
