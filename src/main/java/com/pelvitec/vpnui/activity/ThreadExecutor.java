/*
 * Executor that starts a new thread for each task, with no pooling and no ordering between tasks.
 */
package com.pelvitec.vpnui.activity;

import java.util.concurrent.Executor;

final class ThreadExecutor implements Executor {
	final OCLauncherActivity activity;

	ThreadExecutor(OCLauncherActivity launcher) {
		super();
		activity = launcher;
	}

	@Override
	public final void execute(Runnable r) {
		new Thread(r).start();
	}
}
