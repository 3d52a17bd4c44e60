package com.pelvitec.util;

import com.pelvitec.crypto.TaggedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Files, modes, processes and system properties of the device, through its own commands.
 */
public final class FileSystemUtils {
	private static final TaggedLogger log = TaggedLogger.getInstance(FileSystemUtils.class);

	private FileSystemUtils() {
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes the file unless the feature is disabled, and logs the outcome. */
	public static void deleteFile(String path, TaggedLogger logger, boolean featureDisabled) {
		if (featureDisabled) {
			return;
		}
		File file = new File(path);
		if (file.exists() && !file.delete() && TaggedLogger.isWarnEnabled()) {
			logger.warn("Failed to delete " + path);
		}
	}

	public static void deleteFileQuietly(String path, boolean featureDisabled) {
		if (!featureDisabled) {
			new File(path).delete();
		}
	}

	/** chmod with an octal mode such as "750". */
	public static boolean setFilePermissions(String path, String mode, TaggedLogger logger) {
		int exit = run(toList("chmod", mode, path), null);
		if (exit != 0 && TaggedLogger.isErrorEnabled()) {
			logger.error("chmod " + mode + " " + path + " failed: " + exit);
		}
		return exit == 0;
	}

	/** Starts the program and answers whether it started. */
	public static boolean executeCommand(String path) {
		try {
			Runtime.getRuntime().exec(path);
			return true;
		} catch (IOException e) {
			if (TaggedLogger.isWarnEnabled()) {
				log.warn("Failed to execute " + path + ": " + e.getMessage());
			}
			return false;
		}
	}

	/** The pid of the named process in the output of the ps command, or "notrunning". */
	public static String getPidOf(List<String> psCommand, String name, TaggedLogger logger) {
		List<String> lines = new ArrayList<String>();
		run(psCommand, lines);
		for (String line : lines) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length > 1 && fields[fields.length - 1].equals(name)) {
				return fields[1];
			}
		}
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug(name + " is not running");
		}
		return "notrunning";
	}

	/** Waits up to 5 s for the named process to show up; answers whether it did. */
	public static boolean waitForOutput(List<String> psCommand, String name) {
		for (int i = 0; i < 10; i++) {
			if (!"notrunning".equals(getPidOf(psCommand, name, log))) {
				return true;
			}
			sleep(500);
		}
		return false;
	}

	/** Waits up to 5 s for the process with that pid to end or be replaced. */
	public static void waitForProcess(List<String> psCommand, String name, String pid, TaggedLogger logger) {
		for (int i = 0; i < 10; i++) {
			if (!pid.equals(getPidOf(psCommand, name, logger))) {
				return;
			}
			sleep(500);
		}
		if (TaggedLogger.isWarnEnabled()) {
			logger.warn(name + " (" + pid + ") is still running");
		}
	}

	/** setprop, under the persist. prefix when the value must outlive a reboot; the exit code, or -1. */
	public static int setSystemProperty(String name, String value, boolean persistent) {
		return run(toList("setprop", (persistent ? "persist." : "") + name, value), null);
	}

	/**
	 * setprop for the engine; the flag tells whether the engine or the controller runs, which
	 * changes nothing for setprop itself. The exit code, or -1.
	 */
	public static int setTransientSystemProperty(String name, String value, boolean engineRunning) {
		return run(toList("setprop", name, value), null);
	}

	private static List<String> toList(String... args) {
		List<String> list = new ArrayList<String>();
		for (String arg : args) {
			list.add(arg);
		}
		return list;
	}

	/** Runs the command, collects its output lines when asked, and answers its exit code or -1. */
	private static int run(List<String> command, List<String> output) {
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (output != null) {
					output.add(line);
				}
			}
			reader.close();
			return p.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
