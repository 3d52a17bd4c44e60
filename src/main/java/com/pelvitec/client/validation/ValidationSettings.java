package com.pelvitec.client.validation;

import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.util.CodecUtils;
import com.pelvitec.util.SystemUtils;

/**
 * MSISDN Validation settings from configuration.
 * 
 * 
 */
public class ValidationSettings
{

    private static final TaggedLogger LOG = TaggedLogger.getInstance(ValidationSettings.class);

    /**
     * Configuration values are read from resources once and cached for the process lifetime.
     * Long.MIN_VALUE and null mean "not loaded yet".
     */
    private static long waitTimeMillis = Long.MIN_VALUE;
    private static long timestampCache = Long.MIN_VALUE;
    private static String protocol;
    private static String validationUrl;
    private static String validationPhoneNumber;
    private static String validationKeyword;
    private static Boolean validationEnabled;
    private static Boolean useProxy;
    private static Integer proxyPort;
    private static String proxyServer;

    /*
     * * here we have Android-specific methods for obtaining external data
     */

    /**
     * Encapsulates Android access to MSISDN
     * 
     * @return the msisdn got from SIM-card, or null if it is blank
     */
    public static String getSimMsisdn()
    {
        AppContext.appContext.getSystemService("phone");
        String msisdn = SystemUtils.getMsisdnFromSim();
        // A blank SIM number is reported as null, so callers need only a null check.
        return msisdn == null || msisdn.trim().length() == 0 ? null : msisdn;
    }

    /**
     * Encapsulates Android access to IMSI
     * 
     * @return the imsi got from SIM-card
     */
    public static String getImsi()
    {
        // May return null when the subscriber id cannot be read.
        try
        {
            return ((TelephonyManager) AppContext.appContext.getSystemService("phone")).getSubscriberId();
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /**
     * Store Base64-encoded IMSI to settings
     * 
     * @param imsi
     *            the IMSI to store
     */
    public static void storeImsi(String imsi)
    {
        // An empty value is stored as is, without Base64. If encoding throws, nothing is written
        // and the earlier value stays.
        if (CodecUtils.isEmpty(imsi))
        {
            putRecord("MSISDN_VALIDATION_IMSI", imsi);
        }
        else
        {
            // Encode to Base64
            try
            {
                byte[] data = imsi.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                putRecord("MSISDN_VALIDATION_IMSI", base64);
            }
            catch (Exception e)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.errorWithThrowable("failed to encode imsi", e);
                }
            }
        }
    }

    /**
     * Store a named record to settings
     * 
     * @param name
     *            the record name, must not be empty
     * @param val
     *            the value to store
     */
    private static void putRecord(String name, String val)
    {
        // Record names must be non-empty; values may be null or empty.
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("attempt to store record with empty name");
        }

        PreferenceStore.putString(name, val);
    }

    /**
     * Returns the decoded SIM MSISDN stored at the last validation
     * 
     * @return the stored SIM MSISDN, or null if none is stored or it can't be decoded
     */
    public static String getStoredSimMsisdn()
    {
        String msisdn = null;
        try
        {
            // A missing record reads as "" and yields null. Values written with NO_WRAP decode
            // with DEFAULT.
            String encoded = PreferenceStore.getString("MSISDN_VALIDATION_MSISDN_FROM_SIM", "");
            if (!CodecUtils.isEmpty(encoded))
            {
                // Decode base64
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                msisdn = new String(data, "UTF-8");
            }
        }
        catch (Exception e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.errorWithThrowable("failed to decode msisdn", e);
            }
        }
        return msisdn;
    }

    /**
     * Store Base64-encoded SIM MSISDN to settings
     * 
     * @param simMsisdn
     *            the MSISDN to store
     */
    public static void storeSimMsisdn(String simMsisdn)
    {
        if (CodecUtils.isEmpty(simMsisdn))
        {
            putRecord("MSISDN_VALIDATION_MSISDN_FROM_SIM", simMsisdn);
        }
        else
        {
            // Encode to Base64
            try
            {
                byte[] data = simMsisdn.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                putRecord("MSISDN_VALIDATION_MSISDN_FROM_SIM", base64);
            }
            catch (Exception e)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.errorWithThrowable("failed to encode msisdn", e);
                }
            }
        }
    }

    /**
     * Returns the decoded IMSI stored at the last validation
     * 
     * @return the stored IMSI, or null if none is stored or it can't be decoded
     */
    public static String getStoredImsi()
    {
        String imsi = null;
        try
        {
            String encoded = PreferenceStore.getString("MSISDN_VALIDATION_IMSI", "");
            if (!CodecUtils.isEmpty(encoded))
            {
                // Decode base64
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                imsi = new String(data, "UTF-8");
            }
        }
        catch (Exception e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.errorWithThrowable("failed to decode imsi", e);
            }
        }
        return imsi;
    }

    /**
     * Store msisdn received from server to application settings Base64-encoded.
     * 
     * @param msisdn
     *            the MSISDN response from server
     */
    public static void storeMsisdn(String msisdn)
    {
        if (CodecUtils.isEmpty(msisdn))
        {
            putRecord("MSISDN_VALIDATION_MSISDN", msisdn);
        }
        else
        {
            // Encode to Base64
            try
            {
                byte[] data = msisdn.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
                putRecord("MSISDN_VALIDATION_MSISDN", base64);
            }
            catch (Exception e)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.errorWithThrowable("failed to encode msisdn", e);
                }
            }
        }
    }

    /**
     * Returns the decoded server-supplied msisdn (if any)
     * 
     * @return the stored msisdn, or null if none is stored or it can't be decoded
     */
    public static String getStoredMsisdn()
    {
        String msisdn = null;
        try
        {
            String encoded = PreferenceStore.getString("MSISDN_VALIDATION_MSISDN", "");
            if (!CodecUtils.isEmpty(encoded))
            {
                // Decode base64
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                msisdn = new String(data, "UTF-8");
            }
        }
        catch (Exception e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.errorWithThrowable("failed to decode msisdn", e);
            }
        }
        return msisdn;
    }

    public static void storeRelayHost(String relayHost)
    {
        putRecord("MSISDN_VALIDATION_RELAY_HOST", relayHost);
    }

    public static String getRelayHost()
    {
        // Returns "" rather than null when no relay was stored yet.
        return PreferenceStore.getString("MSISDN_VALIDATION_RELAY_HOST", "");
    }


    /**
     * Return the protocol to use for msisdn validation
     * 
     * @return "sms" or "http"
     */
    public static String getProtocol()
    {
        if (protocol == null)
        {
            protocol =
                    AppContext.appContext.getResources()
                            .getString(R.string.general_msisdn_validation_protocol);
        }
        return protocol;
    }

    /**
     * Return the validationURL
     * 
     * @return the URL
     */
    public static String getValidationUrl()
    {
        if (validationUrl == null)
        {
            validationUrl =
                    AppContext.appContext.getResources()
                            .getString(R.string.general_msisdn_validation_url);
        }
        return validationUrl;
    }

    /**
     * Return the validation Phone Number
     * 
     * @return the phone number
     */
    public static String getValidationPhoneNumber()
    {
        if (validationPhoneNumber == null)
        {
            validationPhoneNumber =
                    AppContext.appContext.getResources()
                            .getString(R.string.general_validation_phonenumber);
        }
        return validationPhoneNumber;
    }

    /**
     * Returns whether msisdn validation is enabled in the configuration
     * 
     * @return true if validation is enabled
     */
    public static boolean isValidationEnabled()
    {
        if (validationEnabled == null)
        {
            validationEnabled =
                    AppContext.appContext.getResources()
                            .getInteger(R.integer.general_msisdn_validation_enabled) > 0;
        }

        return validationEnabled;
    }

    public static long getWaitTimeMillis()
    {
        if (waitTimeMillis == Long.MIN_VALUE)
        {
            // The resource is in minutes; for example 5 becomes 5 * 1000 * 60 = 300000 ms.
            waitTimeMillis =
                    AppContext.appContext.getResources()
                            .getInteger(R.integer.general_msisdn_validation_wait_time_minutes)
                            * 1000 * 60;
        }
        return waitTimeMillis;
    }

    public static String getValidationKeyword()
    {
        if (validationKeyword == null)
        {
            validationKeyword =
                    AppContext.appContext.getResources()
                            .getString(R.string.general_validation_keyword);
        }
        return validationKeyword;
    }

    /**
     * Only "sms" and "http" have extra requirements; any other non-empty protocol passes.
     */
    public static boolean isValidationPossible()
    {

        String protocol = getProtocol();
        if (protocol == null || protocol.length() == 0)
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("validation is not possible. protocol is not specified");
            }
            return false;
        }

        if ("sms".equals(protocol))
        {
            // SMS validation needs both a target phone number and a keyword; the keyword prefixes
            // the message text.
            if (getValidationPhoneNumber() == null || getValidationPhoneNumber().length() == 0)
            {
                if (LOG.isFineTraceEnabled())
                {
                    LOG.fineTrace("validation is not possible. phoneNumber is not specified for SMS validation");
                }
                return false;
            }
            if (getValidationKeyword() == null || getValidationKeyword().length() == 0)
            {
                if (LOG.isFineTraceEnabled())
                {
                    LOG.fineTrace("validation is not possible. keyword is not specified for SMS validation");
                }
                return false;
            }
        }

        if ("http".equals(protocol)
        && (getValidationUrl() == null || getValidationUrl().length() == 0))
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("validation is not possible. validationURL is not specified for HTTP validation");
            }
            return false;
        }

        return true;
    }

    /**
     * Queries user MSISDN storage
     * 
     * @return true if MSISDN is missing
     */
    public static boolean isMsisdnMissing()
    {
        // Checks the server-supplied MSISDN, not the SIM number; it reads as missing after
        // clearValidationData.
        String msisdn = getStoredMsisdn();
        return msisdn == null || msisdn.length() == 0;
    }

    public static boolean isProxyEnabled()
    {
        if (useProxy == null)
        {
            useProxy =
                    AppContext.appContext.getResources()
                            .getInteger(R.integer.settings_connection_use_proxy) > 0;
        }
        return useProxy;
    }

    public static int getProxyPort()
    {
        if (proxyPort == null)
        {
            proxyPort =
                    AppContext.appContext.getResources()
                            .getInteger(R.integer.settings_connection_proxy_port);
        }
        return proxyPort;
    }

    public static String getProxyServer()
    {
        if (proxyServer == null)
        {
            proxyServer =
                    AppContext.appContext.getResources()
                            .getString(R.string.settings_connection_proxy_server);
        }
        return proxyServer;
    }

    /**
     * Stores the current IMSI and clears the stored MSISDN values
     */
    public static void clearValidationData()
    {
        // The current IMSI becomes the baseline, and blanking both MSISDNs makes isMsisdnMissing
        // true, so validation is needed again.
        storeImsi(getImsi());
        storeSimMsisdn("");
        storeMsisdn("");
    }

}
