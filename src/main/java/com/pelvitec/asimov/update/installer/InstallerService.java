/*
 * Background intent service that handles the install action. It accepts only an APK whose package
 * name matches this app's own. It sets a one-off alarm to start a service 42 seconds later, then
 * hands the APK to the Installer chosen by InstallerFactory. It refuses any other package and
 * writes a debug log entry.
 */
package com.pelvitec.asimov.update.installer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.pelvitec.asimov.update.apk.ApkParser;
import com.pelvitec.asimov.update.installer.strategy.Installer;
import com.pelvitec.asimov.update.installer.strategy.InstallerFactory;
import com.pelvitec.asimov.update.logging.Logger;
import com.pelvitec.asimov.update.wakelock.WakeLockedIntentService;

import java.io.IOException;

import org.xml.sax.SAXException;

public class InstallerService extends WakeLockedIntentService {

    private static final Logger log = Logger.forClass(InstallerService.class);

    private Installer installer;

    public InstallerService() {
        super("ocinstaller");
    }

    /**
     * Only file: URIs are parsed. Any other scheme, or an IOException or SAXException while
     * parsing, gives false, and then no install happens.
     */
    private boolean isOwnPackage(final Uri uri) {
        boolean isOwnPackage = false;
        String downloadFilePath = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(downloadFilePath)) {
            try {
                String packageName = ApkParser.parse(uri).packageName;
                isOwnPackage = getPackageName().equals(packageName);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        return isOwnPackage;
    }

    @Override
    protected final void doWork(Intent intent) {
        String action = intent.getAction();
        if ("com.pelvitec.asimov.installer.INSTALL_PKG".equals(action)) {
            installer = InstallerFactory.create(this);

            if (isOwnPackage(intent.getData())) {
                Uri uri = intent.getData();
                // The alarm is set before install() is called and fires at elapsedRealtime plus
                // 42000 ms, which is 42 seconds later. FLAG_CANCEL_CURRENT replaces any pending
                // intent still waiting from an earlier install.
                PendingIntent startSvc = PendingIntent.getService(this,
                        2,
                        new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").setPackage(getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 42000L, startSvc);
                installer.install(intent.getData());
            } else {
                log.debug("The upgrade apk is not allowed to install");
            }
        }
    }
}
