/*
 * Static helpers for device and platform queries (free storage, local IP, time zone offset, SIM
 * number, locale tag), small parsing helpers, and checking of a length-prefixed certificate chain.
 * verifyCertChainStatus passes the data through splitCertChain and copyRange, parses each
 * certificate, hands the chain to an X509TrustManager and uses causedBy to turn failures into a
 * status byte. The certificate factory, trust manager factory and trust manager are created on
 * first use and kept in static fields shared by all callers.
 */
package com.pelvitec.util;

import android.content.Context;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings({"UtilityClass"})
public class SystemUtils {
    public static final TaggedLogger logger = TaggedLogger.getInstance(SystemUtils.class);

    // Set by getCertFactory on its first successful call and reused afterwards.
    private static CertificateFactory certFactory;

    private static TrustManagerFactory trustManagerFactory;

    // Filled on the first verifyCertChainStatus call with the first X509TrustManager the factory
    // returns. It stays null if there is none.
    private static X509TrustManager trustManager;
    // makeBitMask(6) sets the low six bits, giving 0b111111 = 63. mask4 is 15 and mask21 is
    // 2097151.
    private static final int mask6 = makeBitMask(6);
    private static final int mask4 = makeBitMask(4);
    private static final int mask21 = makeBitMask(21);
    // Order matters: parseLongRadix tries base 10 before base 16, so "10" parses as ten, not
    // sixteen.
    private static int[] radixes = new int[]{10, 16};
    // Month lengths from January to December, with February fixed at 28.
    private static final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    // Shifts in one set bit per pass, so n gives 2^n - 1 for n up to 31, and zero or a negative
    // count gives 0. For n = 3 the passes give 1, 3 and 7.
    private static int makeBitMask(final int aBitCount) {
        int theResult = 0;
        for (int i = aBitCount; i > 0; i--) {
            theResult = (theResult << 1) | 1;
        }
        return theResult;
    }

    // Bytes free to apps on the data partition, computed as available block count times block
    // size. Both are long, so the product can't overflow int; 1000 blocks of 4096 bytes give
    // 4096000.
    public static long getAvailableStorage() {
        String dir = Environment.getDataDirectory().getAbsolutePath();
        StatFs stat = new StatFs(dir);
        long count = stat.getAvailableBlocks();
        long size = stat.getBlockSize();
        return count * size;
    }

    // Starts the thread and blocks the caller, polling every 15 ms, until isAlive() reports true.
    // The thread is therefore running when this returns.
    public static HandlerThread startHandlerThread(String aName) {
        HandlerThread theResult = new HandlerThread(aName);
        theResult.start();

        while (!theResult.isAlive()) {
            try {
                Thread.sleep(15);
            }
            catch (InterruptedException aException) {
                // An interrupt does not end the wait; polling goes on until the thread is alive.
                ;
            }
        }

        return theResult;
    }


    // Builds language_COUNTRY, with the language lowercased and the country uppercased. Language
    // "en" with country "gb" gives "en_GB"; an empty country drops the underscore, giving "en".
    public static String localeTag(Locale aLocale) {
        String theLanguage = aLocale.getLanguage();
        String theCountry = aLocale.getCountry();
        return theLanguage.toLowerCase() + (TextUtils.isEmpty(theCountry) ? "" : "_" + theCountry.toUpperCase());
    }

    // Returns one byte array per certificate, in stored order, each without its own 3-byte length
    // prefix.
    public static List<byte[]> splitCertChain(final byte[] aCertData) {
        List<byte[]> theResult = new ArrayList<byte[]>();

        //	The chain data starts with a 3 byte length prefix, followed by certificates that each carry their own 3 byte length prefix.
        byte[] theCertChain = copyRange(aCertData, 3, aCertData.length);
        int theIndex = 0;
        int theChainLength = theCertChain.length;
        // Input of exactly 3 bytes leaves an empty working array, so the result is an empty list.
        // Shorter input makes the first copyRange throw.
        while (theIndex < theChainLength) {
            // Reads three bytes big-endian, each masked to 0-255 so negative bytes don't
            // sign-extend. 0x01 0x02 0x03 gives 65536 + 512 + 3 = 66051.
            final long theCertLength = ((((long) (theCertChain[0]) << 16) & 0x00ff0000) | (((long) (theCertChain[1]) << 8) & 0x0000ff00) | ((long) theCertChain[2] & 0x000000ff));
            // A declared length running past the end of the data makes copyRange throw.
            byte[] theCert = copyRange(theCertChain, 3, (int) theCertLength + 3);  //	NOTE: We are skipping the 3 byte prefix
            theResult.add(theCert);
            // Trace: the working array 0,0,5,a..e,0,0,3,f,g,h has length 14. The first certificate
            // is a..e and the index becomes 8; the next slice holds 0,0,3,f,g,h, which gives f,g,h
            // and an index of 14, so the loop stops.
            theIndex = (int) (theIndex + theCertLength + 3);
            if (theIndex < theChainLength) {
                // Re-slicing puts the next prefix at index 0, which is why the length is always
                // read from positions 0 to 2.
                theCertChain = copyRange(theCertChain, (int) theCertLength + 3, theCertChain.length);
            }
            else {
                break;
            }
        }


        return theResult;
    }

    // Walks the getCause() chain starting at the throwable itself. Returns true if any link is an
    // instance of aClass or a subclass; null input gives false.
    private static boolean causedBy(final Throwable aThrowable, final Class<? extends Throwable> aClass) {
        boolean theResult = false;
        Throwable theCurThrowable = aThrowable;
        while (theCurThrowable != null) {
            if (aClass.isInstance(theCurThrowable)) {
                theResult = true;
                break;
            }
            theCurThrowable = theCurThrowable.getCause();
        }
        return theResult;
    }

    // Copies from aStart up to but not including aEnd into a new array, and equal bounds give an
    // empty array. An end past the source length makes System.arraycopy throw
    // IndexOutOfBoundsException.
    private static byte[] copyRange(final byte[] aSource, final int aStart, final int aEnd) {
        if (aSource != null) {
            if (aStart >= 0 && aStart <= aSource.length) {
                if (aStart <= aEnd) {
                    final byte[] theResult = new byte[aEnd - aStart];
                    System.arraycopy(aSource, aStart, theResult, 0, theResult.length);
                    return theResult;
                }
                else {
                    throw new IllegalArgumentException("start > end");
                }
            }
            else {
                throw new ArrayIndexOutOfBoundsException(aStart);
            }
        }
        else {
            throw new NullPointerException("srcArr is null");
        }
    }

    /**
     * Verifies a length-prefixed certificate chain against the default trust manager.
     *
     * @return 0 if trusted, a combination of 1 (invalid signatures), 2 (not yet valid) and 4 (expired), or -1 on illegal data
     */
    public static byte verifyCertChainStatus(final byte[] aCertData) {
        byte theResult;
        try {
            theResult = 0;
            final CertificateFactory theCertFactory = getCertFactory();
            // Looked up once. Initialising the factory with a null KeyStore makes it use the
            // platform's default trust store.
            if (trustManager == null) {
                if (trustManagerFactory == null) {
                    final TrustManagerFactory theFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    theFactory.init((KeyStore) null);
                    trustManagerFactory = theFactory;
                }
                // Only the first X509TrustManager is kept.
                for (TrustManager theTrustManager : trustManagerFactory.getTrustManagers()) {
                    if (theTrustManager instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) theTrustManager;
                        break;
                    }
                }
            }
            final X509TrustManager theTrustManager = trustManager;
            // Without an X509TrustManager the chain is not checked and the result stays 0.
            if (theTrustManager != null) {
                List<byte[]> theRawChain = splitCertChain(aCertData);
                // Holds the last certificate in list order whose getBasicConstraints() is -1, i.e.
                // not a CA. Its dates are checked when the path itself fails.
                X509Certificate theMoreChild = null;
                final List<X509Certificate> theNewChain = new ArrayList<X509Certificate>();
                for (byte[] theRawCert : theRawChain) {
                    final X509Certificate theCert = (X509Certificate) theCertFactory.generateCertificate(new ByteArrayInputStream(theRawCert));
                    theNewChain.add(theCert);
                    if (theCert.getBasicConstraints() == -1) {
                        theMoreChild = theCert;
                    }
                }
                try {
                    // The auth type is fixed to "RSA" for every chain.
                    theTrustManager.checkServerTrusted(theNewChain.toArray(new X509Certificate[theNewChain.size()]), "RSA");
                    theResult = 0;
                }
                catch (CertificateException aCertificateException) {
                    // Path failures count as untrusted (1). A plain expiry gives 4 and a
                    // not-yet-valid certificate gives 2; any other certificate failure also gives
                    // 1.
                    if (causedBy(aCertificateException, CertPathBuilderException.class) || causedBy(aCertificateException, CertPathValidatorException.class)) {
                        theResult = 1;
                    }
                    else if (causedBy(aCertificateException, CertificateExpiredException.class)) {
                        theResult |= 4;
                    }
                    else if (causedBy(aCertificateException, CertificateNotYetValidException.class)) {
                        theResult |= 2;
                    }
                    else {
                        theResult = 1;
                    }
                    // Only the untrusted case goes on to check the end certificate's own dates.
                    // The result can then become 5 (untrusted and expired) or 3 (untrusted and not
                    // yet valid).
                    if (theResult == 1) {
                        // Falls back to the first certificate when no non-CA certificate was
                        // found.
                        final X509Certificate theChild = theMoreChild == null ? theNewChain.get(0) : theMoreChild;
                        try {
                            theChild.checkValidity();
                        }
                        catch (CertificateExpiredException aCertificateException2) {
                            theResult |= 4;
                        }
                        catch (CertificateNotYetValidException aCertificateException2) {
                            theResult |= 2;
                        }
                    }

                }
            }
        }
        catch (Exception aException) {
            if (TaggedLogger.isErrorEnabled()) {
                logger.errorWithThrowable("Remote certificate chain verification failed: illegal cert data", aException);
            }
            // Any failure outside the trust check gives -1. Examples are a bad length prefix, a
            // certificate that won't parse, a failed factory lookup, or an empty chain rejected by
            // checkServerTrusted.
            theResult = -1;
        }
        return theResult;
    }

    @SuppressWarnings({"DuplicateThrows"})
    public static long parseLongRadix(String aHexNumber) {
        if (aHexNumber != null) {
            for (int i = 0; i < radixes.length; i++) {
                try {
                    return Long.valueOf(aHexNumber, radixes[i]).longValue();
                }
                catch (NumberFormatException aException) {
                    if (TaggedLogger.isTraceEnabled()) {
                        logger.trace(aException.getMessage() + " during parse of: " + aHexNumber + " radix: " + radixes[i]);
                    }
                }
            }
        }

        return 0L;
    }

    // Walks interfaces and their addresses in enumeration order and returns the first non-loopback
    // one, which may be IPv4 or IPv6. Returns "" when none is found or listing interfaces fails.
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex) {
            //Ignore!
        }
        return "";
    }

    /**
     * Find domain part of the host
     *
     * @param host host name
     * @return domain part of the host
     */
    public static String getDomain(String host) {
        // Keeps the last two dot-separated labels of the trimmed host, so "a.b.c" gives "b.c". A
        // single label, null or empty input comes back unchanged and untrimmed. split drops a
        // trailing empty label, so "b.c." gives "b.c".
        String result = host;
        // Note: host may be null
        if ((host != null) && (host.length() != 0)) {
            String[] elem = host.trim().split("\\.");
            int len = elem.length;
            if (len >= 2) {
                result = elem[len - 2] + '.' + elem[len - 1];
            }
        }
        return result;
    }

    public static CertificateFactory getCertFactory() throws CertificateException {
        // If getInstance throws, the field stays null and the next call tries again.
        certFactory = certFactory == null ? CertificateFactory.getInstance("X.509") : certFactory;
        return certFactory;
    }

    public static int getTimezoneOffset() {
        // Offset from UTC in milliseconds at this instant, daylight saving included. A zone two
        // hours ahead gives 7200000.
        return TimeZone.getDefault().getOffset(new Date().getTime());
    }

    public static String getEmptyString() {
        return "";
    }

    @SuppressWarnings({"CallToPrintStackTrace", "WeakerAccess", "ConstantConditions", "ThrowFromFinallyBlock"})
    public static String readSchemaVersion() {

        // Returned as is when the file can't be opened or read.
        String theResult = "1.0.0";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(OcInstallState.getConfigSchemaVersionPath())));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, so lines "1.2" and "3" give "1.23"; an empty
            // file gives the empty string.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            theResult = sb.toString();
        } catch (IOException aEx) {
            if (TaggedLogger.isInfoEnabled()) {
                logger.infoWithThrowable("Error reading schema configuration file ",  aEx);
            }

        } finally {
            // Runs on every path, including when opening failed and in is still null.
            IoUtils.closeQuietly(in);
        }
        return theResult;

    }

    // The phone number stored on the SIM, or null when there is none or it can't be read (no
    // telephony service or no permission).
    public static String getMsisdnFromSim() {
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            if (TaggedLogger.isWarnEnabled()) {
                logger.warn("Can't read the SIM number: " + e.getMessage());
            }
            return null;
        }
    }
}
