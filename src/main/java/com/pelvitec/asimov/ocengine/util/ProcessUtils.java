/*
 * Process helpers. One logs a native stack dump for a thread ID by running debuggerd as root
 * through su; the other checks whether any running process with a given UID is in the foreground.
 */
package com.pelvitec.asimov.ocengine.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;

import com.pelvitec.asimov.shell.ShellExecutor;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.util.Arrays;
import java.util.List;

public class ProcessUtils {
	private final static TaggedLogger logger = TaggedLogger.getInstance(ProcessUtils.class);
	
	public static void logProcessStack(String tid) {
		List<String> cmds = Arrays.asList (
				"su",
				"-c",
				"debuggerd",
				"-b",
				tid
		);
				
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("Start logProcessStack, tid" + tid);
		}
		
		String rsp = ShellExecutor.execAndReadOutput(cmds);
						
		logger.debug(rsp);

	}
	
	public static boolean isAppForeground(int uid) {
		boolean result=false;
        ActivityManager am = (ActivityManager) AppContext.appContext.getSystemService(AppContext.appContext.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (procInfos == null) return false;
        for(RunningAppProcessInfo procInfo:procInfos)
        {
            // The loop does not stop at the first match; the result is true if any process with
            // this UID has foreground importance, whatever the others report.
            if(procInfo.uid == uid &&  procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                result = true;
        }
        return result;
	}
	

}
