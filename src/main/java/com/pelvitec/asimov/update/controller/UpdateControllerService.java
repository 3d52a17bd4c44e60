/*
 * Intent service built on WakeLockedIntentService under the worker name "UpdateController"; its
 * doWork ignores every intent it receives.
 */
package com.pelvitec.asimov.update.controller;

import android.content.Intent;

import com.pelvitec.asimov.update.wakelock.WakeLockedIntentService;

public class UpdateControllerService extends WakeLockedIntentService {

	public UpdateControllerService() {
		super ("UpdateController");
	}

	@Override
  protected final void doWork (Intent intent) {
	}

}
