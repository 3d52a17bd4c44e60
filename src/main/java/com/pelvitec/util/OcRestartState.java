/*
 * Keeps a tab-separated state file of restart items in the stat folder under the install base
 * directory, and edits it by whole-file rewrite. Each public method reads the file into one flat
 * token array with readState, then walks it in steps of four from the first item token (type, id,
 * state, restart reason). The methods that change fields then write every complete item back
 * through writeState, which also rewrites the header. States are hex strings whose top digit marks
 * failover.
 */
package com.pelvitec.util;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.crypto.TaggedLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OcRestartState
{
	private static final TaggedLogger logger = TaggedLogger
			.getInstance(OcRestartState.class);

	private static final String OC_STATE_FIlE_NAME = "oc.restarts.state";
	/* index of the first item token; the header line splits into five tokens */
	private static final int TYPE_COMMON = 5;
	private static final int TYPE_SVC = 3;
	private static final int TYPE_PROC = 2;
	private static final int STATE_FAILOVER = 1;
	/**
	 * Selects the top hex digit of a parsed state; failover means that digit is 1, which is
	 * STATE_FAILOVER shifted left 12 bits, or 0x1000.
	 */
	private static final int STATE_MASK = 0xF000;
	/* item format length */
	private static final int ITEM_LEN = 4;

	/**
	 * Rewrites the whole file from the token array, starting after the header tokens and dropping
	 * a trailing group of fewer than four tokens. I/O errors are logged, not thrown, so callers
	 * are not told that a write failed.
	 */
	private static void writeState(String[] state)
	{
		BufferedWriter buf = null;
		try
		{
			String stateDir = getStateDirectory();
			File dirFile = new File(stateDir);
			if (!dirFile.exists())
			{
				// mkdir creates only the last directory level, so the base directory must already
				// exist for the file to be created.
				dirFile.mkdir();
			}
			String fileName = getStateFileName();
			File f = new File(fileName);
			if (TaggedLogger.isDebugEnabled())
			{
				logger.debug("OC state file name : " + fileName);
			}
			if (!f.exists())
			{
				f.createNewFile();
			}
			buf = new BufferedWriter(new FileWriter(fileName));
			buf.write("Type\tId\tState\tRestart Reason");
			buf.newLine();
			for (int i = TYPE_COMMON; i < state.length; i = i + ITEM_LEN)
			{
				if (i + ITEM_LEN - 1 < state.length)
				{
					StringBuffer line = new StringBuffer();
					String itemType = state[i];
					String itemId = state[i + 1];
					String itemState = state[i + 2];
					String reason = state[i + 3];
					line.append(itemType).append("\t").append(itemId).append(
							"\t").append(itemState).append("\t").append(reason);
					buf.write(line.toString());
					buf.newLine();
				}
			}
		} catch (IOException ioe)
		{
			if (TaggedLogger.isErrorEnabled())
			{
				logger.errorWithThrowable("[RF]: Write failed", ioe);
			}
		} finally
		{
			try
			{
				if (buf != null) buf.close();
			} catch (IOException e)
			{
				if (TaggedLogger.isWarnEnabled())
				{
					logger.warn("Exception during close file "
							+ getStateFileName() + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * @return true if a process item is in the failover state
	 */
	public static boolean isOCEngineInFailover()
	{
		boolean res = false;
		if (TaggedLogger.isDebugEnabled())
		{
			logger.debug("[isOCEngineInFailover]");
		}

		String[] oldState = readState();
		for (int i = TYPE_COMMON; i < oldState.length; i = i + ITEM_LEN)
		{
			if (i + ITEM_LEN - 1 <= oldState.length)
			{
				String itemType = oldState[i];
				String itemState = oldState[i + 2];
				if (TaggedLogger.isDebugEnabled())
				{
					logger.debug("[RF]: Type: " + itemType + " State: "
							+ itemState);
				}

				// The type is matched after trimming, against the decimal text of TYPE_PROC, which
				// is "2".
				if (itemType.trim().equals(String.valueOf(TYPE_PROC)))
				{
					// Example: state "1020" parses as hex to 0x1020; masked with 0xF000 that gives
					// 0x1000, equal to STATE_FAILOVER << 12, so the result becomes true.
					int state = Integer.valueOf(Integer.parseInt(itemState, 16));
					if ((state & STATE_MASK) == (STATE_FAILOVER << 12))
					{
						res = true;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Moves non-service items out of the failover state, records the restart
	 * reason and deletes the restarts log.
	 * 
	 * @param restartReason
	 *            reason written to every non-service item
	 * @return true if an item was in the failover state
	 */
	public static boolean exitFailoverState(String restartReason)
	{
		boolean res = false;
		if (TaggedLogger.isDebugEnabled())
		{
			logger.debug("[exitFailoverState]");
		}

		String[] oldState = readState();
		for (int i = TYPE_COMMON; i < oldState.length; i = i + ITEM_LEN)
		{
			if (i + ITEM_LEN - 1 < oldState.length)
			{
				String itemType = oldState[i];
				String itemState = oldState[i + 2];
				if (TaggedLogger.isDebugEnabled())
				{
					logger.debug("[RF]: Type: " + itemType + " State: "
							+ itemState);
				}
				// Service items are left untouched; every other item gets the new reason, whether
				// or not it was in failover.
				if (!itemType.trim().equals(String.valueOf(TYPE_SVC)))
				{
					// Only the exact string "1020" is reset, to "0010"; other states with the same
					// top digit do not match this comparison.
					if (itemState.equals("1020"))
					{
						oldState[i + 2] = "0010";
						res = true;
					}
					oldState[i + 3] = restartReason;
				}
			}
		}
		// The state file is written before the restarts log is removed, and the log is deleted
		// even when no item was in failover.
		writeState(oldState);
		
		// cleanup restart logs file
		StringBuffer fnb = new StringBuffer();
		fnb.append(getStateDirectory()).append(File.separator).append("restarts.log");
		String logFilePath = fnb.toString();
		File logFile = new File(logFilePath);
		if (logFile.exists())
		{
			boolean ok = logFile.delete();
			logger.debug("exit restart failover, delete "+logFile+" result: "+ok);
		}		

		return res;
	}

	public static void setRestartExpected()
	{
		if (TaggedLogger.isDebugEnabled())
		{
			logger.debug("[setRestartExpected]");
		}

		String[] oldState = readState();
		for (int i = TYPE_COMMON; i < oldState.length; i = i + ITEM_LEN)
		{
			if (i + ITEM_LEN - 1 < oldState.length)
			{
				String itemType = oldState[i];
				String itemState = oldState[i + 2];
				if (TaggedLogger.isDebugEnabled())
				{
					logger.debug("[RF]: Type: " + itemType + " State: "
							+ itemState);
				}
				if (!itemType.trim().equals(String.valueOf(TYPE_SVC)))
				{
					// Here the process type is compared without trimming. Process items whose
					// state is not "1020" get reason "2", while those in "1020" keep their reason.
					if (itemType.equals(String.valueOf(TYPE_PROC))
							&& !itemState.equals("1020"))
					{
						oldState[i + 3] = "2";
					}
				}
			}
		}
		writeState(oldState);
	}

	/**
	 * The header line is split on single spaces or tabs, every other line on tabs only with empty
	 * fields kept, and all tokens are joined into one flat array. A missing file gives an empty
	 * array, so callers change nothing and
	 * writeState writes only the header. A read error returns the tokens read so far.
	 */
	private static String[] readState()
	{
		List<String> oldState = new ArrayList<String>();
		BufferedReader buf = null;
		try
		{
			String fileName = getStateFileName();
			File f = new File(fileName);
			if (!f.exists())
			{
				return oldState.toArray(new String[0]);
			}
			buf = new BufferedReader(new FileReader(f));
			String s = null;
			boolean header = true;
			while ((s = buf.readLine()) != null)
			{
				// The -1 limit keeps trailing empty fields, so an empty reason still yields four
				// tokens per item and the groups of four stay aligned.
				String[] items = header ? s.split("[ \\t]") : s.split("\t", -1);
				header = false;
				oldState.addAll(Arrays.asList(items));
			}
		} catch (IOException ioe)
		{
			if (TaggedLogger.isErrorEnabled())
			{
				logger.errorWithThrowable("[RF]: Read operation failed!", ioe);
			}
		} finally
		{
			try
			{
				if (buf != null) buf.close();
			} catch (IOException ioe)
			{
				/* noop */
			}
		}
		return oldState.toArray(new String[0]);
	}

	private static String getStateFileName()
	{
		StringBuffer fnb = new StringBuffer();
		fnb.append(getStateDirectory()).append(File.separator).append(
				OC_STATE_FIlE_NAME);
		return fnb.toString();
	}

	/**
	 * Example: a base directory /data/app gives /data/app/stat, and the state file is then
	 * /data/app/stat/oc.restarts.state.
	 */
	private static String getStateDirectory()
	{
		StringBuffer fnb = new StringBuffer();
		fnb.append(OcInstallState.getBaseDir()).append(File.separator).append(
				"stat");
		return fnb.toString();
	}
}
