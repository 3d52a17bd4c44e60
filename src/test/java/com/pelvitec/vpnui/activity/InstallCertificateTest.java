package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.pelvitec.app.EngineBinding;
import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.cert.UserCaStore;
import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.oc.R;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InstallCertificateTest {
	Application app;
	InstallCertificate screen;

	@Before
	public void setUp() throws Exception {
		app = EngineBinding.fresh();
		UserCaStore.register();
		// each test has its own files: drop the CA kept from an earlier test
		Field f = CertificateUtils.class.getDeclaredField("caCert");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Opened as the settings, OC and InstallVPN open it; the install button's dialog comes from the handler thread. */
	void openAndTapInstall() throws Exception {
		screen = Robolectric.buildActivity(InstallCertificate.class, new Intent(app, InstallCertificate.class)).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility()); // not yet in the store: waits for the user
		screen.findViewById(R.id.install_certificate).performClick();
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	ShadowActivity.IntentForResult waitForStarted() throws Exception {
		ShadowActivity.IntentForResult r = null;
		for (int i = 0; i < 500 && r == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			r = shadowOf(screen).getNextStartedActivityForResult();
			if (r == null) Thread.sleep(10);
		}
		return r;
	}

	@Test
	public void screenLockDialogThenTheSystemInstallerAndTheStoreChangeOpenHome() throws Exception {
		openAndTapInstall();
		DialogFragment lock = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SCREEN_LOCK_MORE_DIALOG");
		((AlertDialog) lock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult installer = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1, installer.requestCode);
		assertEquals("android.credentials.INSTALL", installer.intent.getAction());
		shadowOf(app).clearNextStartedActivities();

		// the user confirms in the installer: the store changes while this screen waits
		UserCaStore.install(app, installer.intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.TRUE, ShadowOCEngine.rootCaStatus);
		assertTrue(app.getSharedPreferences("vpn_prefs", 0).getBoolean("cert_installed", false));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(app).getNextStartedActivity();
			if (next == null) Thread.sleep(10);
		}
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void expiredCaAsksToClearItAndStillExpiredPostsTheReinstallNotice() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=OC Root CA, O=Pelvitec");
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(1000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		new File(OcInstallState.getBaseDir()).mkdirs();
		Files.write(new File(OcInstallState.getBaseDir(), "oc_ca.crt").toPath(), der);
		Files.write(new File(OcInstallState.getBaseDir(), "oc_ca.key").toPath(), kp.getPrivate().getEncoded());

		openAndTapInstall();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ca_reinstall_dialog_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult settings = waitForStarted();
		assertEquals(3, settings.requestCode);
		assertEquals("android.settings.SECURITY_SETTINGS", settings.intent.getAction());
		shadowOf(screen).receiveResult(settings.intent, InstallCertificate.RESULT_OK, null);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(124);
		assertNotNull(n);
		assertEquals(app.getString(R.string.ca_reinstall_notify_title), shadowOf(n).getContentTitle().toString());
	}
}
