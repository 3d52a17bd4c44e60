/*
 * Returns the signing certificates of an installed package as char strings. getSignatures queries
 * the PackageManager with GET_SIGNATURES and yields null when the package is not found, after
 * printing the exception. getSignatureStrings maps each Signature through toCharsString in the
 * same order and passes a null through.
 */
package com.pelvitec.asimov.update.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Reads the signatures of an installed package as strings.
 */
public final class SignatureReader {

    private final Context context;

    public SignatureReader (Context context) {
        this.context = context;
    }

    private Signature[] getSignatures (String packageName) {

        final PackageManager pm = context.getPackageManager();

        PackageInfo pi = null;

        try {
            pi = pm.getPackageInfo (packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        return (pi != null) ? pi.signatures : null;
    }

    public final String[] getSignatureStrings (String packageName) {

        final Signature[] signatures = getSignatures (packageName);

        final String[] signatureStrings;

        if (signatures == null) {
            signatureStrings = null;
        }
        else {
            // An empty signature array gives an empty result, not null.
            signatureStrings = new String[signatures.length];

            for (int i = 0; i < signatureStrings.length; ++i) {
                signatureStrings[i] = signatures[i].toCharsString();
            }
        }

        return signatureStrings;
    }
}
