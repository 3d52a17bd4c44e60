/*
 * Deletes the upgrade file named by the intent's "upgrade_file" extra from the service's private
 * files through Context.deleteFile.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;

import com.pelvitec.crypto.TaggedLogger;

final class DeleteUpgradeTask implements Runnable {

    final OCEngineService service;
    final Intent intent;

    DeleteUpgradeTask(OCEngineService vpnService, Intent params) {
        this.service = vpnService;
        this.intent = params;
    }

    @Override
    public final void run() {
        String apk = intent.getStringExtra("upgrade_file");
        // If the extra is missing, only a warning is logged and nothing is deleted.
        if (apk == null) {
            if (TaggedLogger.isWarnEnabled()) {
                OCEngineService.log.warn("Failed to delete upgrade apk");
            }
        } else {
            if (TaggedLogger.isDebugEnabled()) {
                OCEngineService.log.debug("Deleting " + apk);
            }
            // The boolean result of deleteFile is not checked, so a file that cannot be deleted
            // goes unreported.
            service.deleteFile(apk);
        }

    }

}
