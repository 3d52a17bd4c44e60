package com.pelvitec.asimov.control;

import com.pelvitec.asimov.cert.CertificateUtils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * The state of the app's root CA: made, trusted by the user, still valid.
 */
public final class CaManager {
	private static final CaManager instance = new CaManager();

	private CaManager() {
	}

	public static CaManager getInstance() {
		return instance;
	}

	/** Whether the user's trust store holds the app's CA. */
	public static boolean isCaInstalled() {
		X509Certificate ca = CertificateUtils.getCaCertificate();
		return ca != null && CertificateUtils.isTrusted(ca);
	}

	/** Makes the CA, when it is not there yet; false when it can't be made. */
	public boolean installCa() {
		CertificateUtils.refreshIssuers();
		return CertificateUtils.getCaCertificate() != null;
	}

	/** The CA exists but the user has not put it in the trust store. */
	public boolean isCaRejected() {
		return CertificateUtils.getCaCertificate() != null && !isCaInstalled();
	}

	/** Whether the CA is in place for the VPN: the user's trust store holds it. */
	public boolean isVpnUiAvailable() {
		return isCaInstalled();
	}

	/** The CA can't be made or is out of its validity. */
	public boolean isCaCertInvalid() {
		X509Certificate ca = CertificateUtils.getCaCertificate();
		if (ca == null) {
			return true;
		}
		try {
			ca.checkValidity();
			return false;
		} catch (CertificateExpiredException e) {
			return true;
		} catch (CertificateNotYetValidException e) {
			return true;
		}
	}
}
