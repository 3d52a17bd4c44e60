// A stand-in for Android's CA store (the "AndroidCAStore" KeyStore) and the system certificate installer that adds user CAs to it.
package com.pelvitec.asimov.cert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store lists the CAs the installer has added ("user:" aliases, as Android names them); the
 * installer answers the KeyChain install intent by adding its certificate and telling the apps
 * that the trust store changed, as the system does.
 */
public final class UserCaStore extends KeyStoreSpi {
    static final Map<String, Certificate> certs = new ConcurrentHashMap<String, Certificate>();

    /** Makes KeyStore.getInstance("AndroidCAStore") reach this store. */
    @SuppressWarnings("deprecation")
    public static void register() {
        if (Security.getProvider("UserCaStore") == null) {
            Provider p = new Provider("UserCaStore", 1.0, "stand-in for AndroidCAStore") {
            };
            p.put("KeyStore.AndroidCAStore", UserCaStore.class.getName());
            Security.addProvider(p);
        }
    }

    /** The system installer: takes the certificate of a KeyChain.createInstallIntent() intent. */
    public static int install(Context context, Intent intent) throws Exception {
        byte[] der = intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
        Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        certs.put("user:" + Integer.toHexString(c.hashCode()), c);
        context.sendBroadcast(new Intent(KeyChain.ACTION_TRUST_STORE_CHANGED));
        return Activity.RESULT_OK;
    }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certs.keySet()); }
    @Override public Certificate engineGetCertificate(String alias) { return certs.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return certs.containsKey(alias); }
    @Override public int engineSize() { return certs.size(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return certs.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return false; }
    @Override public Key engineGetKey(String alias, char[] password) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { certs.remove(alias); }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> e : certs.entrySet()) {
            if (e.getValue().equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }
}
