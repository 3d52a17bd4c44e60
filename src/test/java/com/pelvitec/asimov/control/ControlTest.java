package com.pelvitec.asimov.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.oc.R;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private byte[] source(String name) throws Exception {
		InputStream in = name.startsWith("/") ? getClass().getResourceAsStream(name) : app.getAssets().open(name);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void startInstallsEngineFilesAndRefreshesOnlyAChangedOne() throws Exception {
		OCEngineServiceTest.start();
		// The engine asks for tcpdump when it needs it.
		OCEngine.installTcpdump();
		// installed name, source (asset, or classpath resource with a leading slash), mode
		String[][] files = { { "dispatchers.cfg", "dispatchers_default.cfg", "r--r-----" }, { "ocd", "ocd", "rwxr-x---" },
				{ "tcpdump", "tcpdump", "rwxrw----" }, { "config.ini", "config.ini", "rw-r-----" },
				// named by config.ini's name=
				{ "engine_config.data", "engine_config.data", "rw-r-----" },
				{ "delta_schema.avsc", "delta_schema.avsc", "rw-r-----" },
				{ "config_schema.version", "config_schema.version", "rw-r-----" },
				{ "crcs_schema.version", "/crcs_schema.version", "rw-r-----" },
				{ "tc_pub_key.pem", "tc_pub_key.pem", "rw-r-----" }, { "easylist.txt", "easylist.txt", "rw-r-----" },
				{ "suspicious.cfg", "suspicious.cfg", "rw-r-----" }, { "easyprivacy.txt", "easyprivacy.txt", "rw-r-----" } };
		for (String[] f : files) {
			File installed = new File(OcInstallState.getBaseDir(), f[0]);
			assertArrayEquals(f[0], source(f[1]), Files.readAllBytes(installed.toPath()));
			assertEquals(f[0], f[2], PosixFilePermissions.toString(Files.getPosixFilePermissions(installed.toPath())));
			installed.setLastModified(1000000000000L);
		}
		assertFalse(new File(OcInstallState.getBaseDir(), "config.data").exists());

		// The installed engine_config.data no longer matches its asset's MD5.
		File changed = new File(OcInstallState.getBaseDir(), "engine_config.data");
		Files.write(changed.toPath(), "old=1\n".getBytes());
		OCEngineServiceTest.start();
		assertArrayEquals(source("engine_config.data"), Files.readAllBytes(changed.toPath()));
		for (String[] f : files) {
			// suspicious.cfg and easyprivacy.txt are copied on every start, without a checksum.
			if (!f[0].equals("engine_config.data") && !f[0].equals("suspicious.cfg") && !f[0].equals("easyprivacy.txt"))
				assertEquals(f[0], 1000000000000L, new File(OcInstallState.getBaseDir(), f[0]).lastModified());
		}
	}

	/** The controller's packets reach the daemon; the name stays short, as a Unix socket path is at most 107 bytes. */
	@Test
	public void ocdPackets() throws Exception {
		OCEngineService s = OCEngineServiceTest.start();
		assertEquals(4, app.getResources().getInteger(R.integer.settings_oc_msg_alignment_boundary));
		OcdDaemon ocd = new OcdDaemon(OcInstallState.getOc1OcePath(), 4);
		try {
			// A validated MSISDN ends the failover: FLO STOP to the controller, the transport settings kept.
			PreferenceStore.putBoolean("cleanUpTransportSettings", true);
			s.onStartCommand(new Intent(app, OCEngineService.class).putExtra("msisdn_validation", true), 0, 2);
			for (int i = 0; i < 200 && ocd.packets.isEmpty(); i++) {
				OCEngineServiceTest.idle();
				Thread.sleep(10);
			}
			assertEquals(1, ocd.packets.size());
			assertArrayEquals(new byte[] { 30, 12, 0, 0, 0, 0, 0, 0, 12, 0, 0, 0, 15, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0 },
					ocd.packets.get(0));
			assertEquals(2, ocd.failoverAction);
			assertFalse(PreferenceStore.getBoolean("cleanUpTransportSettings"));
			// ControllerManager's stop sends SHU only when /system/bin/ps shows occ (see README), so it
			// is sent here as ControllerManager sends it.
			ControlConnection c = ControlConnection.create();
			c.connect();
			c.sendShutdown();
			ControlConnection.closeSocket(c);
			for (int i = 0; i < 100 && ocd.packets.size() < 2; i++)
				Thread.sleep(10);
			assertArrayEquals(new byte[] { 30, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ocd.packets.get(1));
		} finally {
			ocd.close();
		}
	}

	@Test
	public void caIsMadeAtStartAndSignsTheEnginesFakeCertificates() throws Exception {
		OCEngineServiceTest.start();
		assertTrue(new File(OcInstallState.getBaseDir(), "oc_ca.crt").exists());
		assertFalse(CaManager.getInstance().isCaCertInvalid());
		// The user has not put the CA in the trust store: the engine is told it is not trusted, and
		// so does the engine's rejection callback.
		assertFalse(CaManager.isCaInstalled());
		assertTrue(CaManager.getInstance().isCaRejected());
		assertEquals(Boolean.FALSE, ShadowOCEngine.rootCaStatus);
		ShadowOCEngine.rootCaStatus = null;
		OCEngine.sslCaRejectionNotify();
		assertEquals(Boolean.FALSE, ShadowOCEngine.rootCaStatus);

		// A server's certificate, as the engine sees it in a TLS handshake.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair server = gen.generateKeyPair();
		X500Name subject = new X500Name("CN=www.example.com, O=Example");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(now - 1000),
				new Date(now + 86400000L), subject, server.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "www.example.com")));
		X509Certificate orig = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(server.getPrivate())));

		assertNull(OCEngine.generateFakeCertificate(false, orig.getEncoded()));
		Object[] fake = OCEngine.generateFakeCertificate(true, orig.getEncoded());
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream((byte[]) fake[0]));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec((byte[]) fake[1]));
		X509Certificate ca = CertificateUtils.getCaCertificate();
		cert.verify(ca.getPublicKey());
		assertEquals(orig.getSubjectX500Principal(), cert.getSubjectX500Principal());
		assertEquals(ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
		assertEquals(orig.getSubjectAlternativeNames().toString(), cert.getSubjectAlternativeNames().toString());
		// The key is the certificate's own.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key);
		sig.update(new byte[] { 1 });
		byte[] signed = sig.sign();
		sig.initVerify(cert.getPublicKey());
		sig.update(new byte[] { 1 });
		assertTrue(sig.verify(signed));
	}
}
