package com.pelvitec.asimov.cert;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.IoUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's own root CA, which signs the certificates that stand in for a server's during SSL
 * interception, and the issuers the device trusts.
 */
public final class CertificateUtils {
	private static final TaggedLogger log = TaggedLogger.getInstance(CertificateUtils.class);
	private static final String CA_NAME = "CN=OC Root CA, O=Pelvitec";
	private static final long YEAR_MS = 365L * 24 * 3600 * 1000;

	private static Set<String> trustedIssuers = new HashSet<String>();
	private static X509Certificate caCert;
	private static PrivateKey caKey;
	private static KeyPair leafKeys;

	private CertificateUtils() {
	}

	/** Reads again the subjects of the CAs the device trusts, the user's included. */
	public static synchronized void refreshIssuers() {
		Set<String> issuers = new HashSet<String>();
		try {
			KeyStore store = KeyStore.getInstance("AndroidCAStore");
			store.load(null, null);
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				X509Certificate c = (X509Certificate) store.getCertificate(e.nextElement());
				issuers.add(c.getSubjectX500Principal().getName());
			}
		} catch (Exception e) {
			if (TaggedLogger.isWarnEnabled()) {
				log.warn("Trusted CAs can't be read: " + e);
			}
		}
		trustedIssuers = issuers;
	}

	public static synchronized boolean isTrusted(X509Certificate cert) {
		return trustedIssuers.contains(cert.getSubjectX500Principal().getName());
	}

	/** The CA, made and kept in the base directory on first use; null when that fails. */
	public static synchronized X509Certificate getCaCertificate() {
		if (caCert == null) {
			File certFile = new File(OcInstallState.getBaseDir(), "oc_ca.crt");
			File keyFile = new File(OcInstallState.getBaseDir(), "oc_ca.key");
			try {
				if (!certFile.exists() || !keyFile.exists()) {
					KeyPair pair = newKeyPair();
					X509Certificate cert = sign(new X500Name(CA_NAME), pair.getPublic().getEncoded(), pair, null, true);
					write(certFile, cert.getEncoded());
					write(keyFile, pair.getPrivate().getEncoded());
				}
				caCert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(read(certFile)));
				caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(keyFile)));
			} catch (Exception e) {
				if (TaggedLogger.isErrorEnabled()) {
					log.errorWithThrowable("CA certificate failed", e);
				}
				return null;
			}
		}
		return caCert;
	}

	/**
	 * A certificate for the server whose certificate is given, with its subject and validity, signed
	 * by the app's CA: {DER certificate, PKCS#8 private key}. Null when interception is off or the
	 * certificate can't be read.
	 */
	public static synchronized Object[] generateFakeCertificate(boolean isSSLEnabled, byte[] origCert) {
		if (!isSSLEnabled || getCaCertificate() == null) {
			return null;
		}
		try {
			X509Certificate orig = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(origCert));
			if (leafKeys == null) {
				leafKeys = newKeyPair();
			}
			X509Certificate fake = sign(X500Name.getInstance(orig.getSubjectX500Principal().getEncoded()),
					leafKeys.getPublic().getEncoded(), new KeyPair(caCert.getPublicKey(), caKey), orig, false);
			return new Object[] { fake.getEncoded(), leafKeys.getPrivate().getEncoded() };
		} catch (Exception e) {
			if (TaggedLogger.isErrorEnabled()) {
				log.errorWithThrowable("Fake certificate failed", e);
			}
			return null;
		}
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	private static X509Certificate sign(X500Name subject, byte[] publicKey, KeyPair signer, X509Certificate orig,
			boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		Date from = orig == null ? new Date(now - 24 * 3600 * 1000L) : orig.getNotBefore();
		Date to = orig == null ? new Date(now + 10 * YEAR_MS) : orig.getNotAfter();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(CA_NAME),
				BigInteger.valueOf(now), from, to, subject,
				KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(publicKey)));
		if (ca) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		} else if (orig != null && orig.getExtensionValue(Extension.subjectAlternativeName.getId()) != null) {
			builder.copyAndAddExtension(Extension.subjectAlternativeName, false,
					new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(orig));
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	private static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	private static byte[] read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return data;
		} finally {
			IoUtils.closeQuietly(in);
		}
	}
}
