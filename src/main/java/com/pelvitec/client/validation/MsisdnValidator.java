/*
 * Decides whether the device's phone number (MSISDN) needs validating, runs the validation, and
 * records its outcome for later comparison. isValidationNeeded checks configuration and stored
 * data, then compares the current SIM IMSI, SIM MSISDN and relay address with the values saved at
 * the last success. requestValidation sends an HTTP GET through sendHttpValidation and passes the
 * parsed result to onValidationResult. onValidationResult and onTimeout both end in
 * handleValidationOutcome, which either notifies success or clears stored data and notifies
 * failure. The timedOut flag links them: a timeout makes late results be ignored until the next
 * requestValidation.
 */
package com.pelvitec.client.validation;

import android.telephony.PhoneNumberUtils;

import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.ClientState;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.TransportConnection;
import com.pelvitec.util.CodecUtils;
import com.pelvitec.util.Done;
import com.pelvitec.util.IoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Handles MSISDN validation w.r.t. {@link ValidationSettings}
 * 
 * 
 */
public class MsisdnValidator implements ValidationHandler
{

    private static final TaggedLogger LOG = TaggedLogger.getInstance(MsisdnValidator.class);
    private final ValidationCallback callback;
    private final TransportConnection deviceInfo;
    /**
     * Set by requestValidation and never cleared in this class, so isRequested stays true after
     * the first request; volatile so a write on one thread is seen by readers on another.
     */
    private volatile boolean requested = false;
    /**
     * Set by onTimeout and reset at the start of each requestValidation; while true,
     * onValidationResult drops its input.
     */
    private volatile boolean timedOut = false;

    public MsisdnValidator(ValidationCallback callback, TransportConnection deviceInfo)
    {
        this.callback = callback;
        this.deviceInfo = deviceInfo;
    }

    private static String sendHttpValidation(String url, String key, String msisdn,
                                             String proxyServer, int proxyPort)
    {
        BufferedReader in = null;
        HttpClient httpClient = null;
        try
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("MSISDN validation request to: " + url + URLEncoder.encode(key, "UTF-8"));
            }

            httpClient = new DefaultHttpClient();

            // A proxy is used only with a non-empty host and a positive port; requestValidation
            // passes null and -1 when the proxy is disabled, so the request then goes direct.
            if (proxyServer != null && proxyServer.length() > 0 && proxyPort > 0)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Sending validation through proxy " + proxyServer + ":" + proxyPort);
                }
                HttpHost proxy = new HttpHost(proxyServer, proxyPort);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }

            HttpClientParams.setRedirecting(httpClient.getParams(), true);
            HttpGet httpGet = new HttpGet(url + URLEncoder.encode(key, "UTF-8"));

            // The header is omitted for a null or blank MSISDN, which is what getSimMsisdn returns
            // when the SIM has no number.
            if (msisdn != null && msisdn.trim().length() > 0)
            {
                httpGet.setHeader("msisdn", msisdn);
            }

            HttpResponse response = httpClient.execute(httpGet);

            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("Response status: " + response.getStatusLine());

                LOG.fineTrace("Response headers: " + Arrays.asList(response.getAllHeaders()));
            }

            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // Reads the whole body and appends the platform line separator after every line, so a
            // non-empty body always ends with a separator.
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null)
            {
                sb.append(line + NL);
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Exception while sending HTTP Validation: " + e);
            }
        }
        finally
        {
            // Runs on both the return and the exception paths, so the reader is closed and the
            // client's connections are released either way.
            IoUtils.closeQuietly(in);
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Reached only after an exception; this text lacks "ErrorCode:0", so requestValidation
        // treats it as a failure.
        return  "ErrorCode:2099\nFailure";
    }

    private void handleValidationOutcome(boolean result)
    {
        if (result)
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("MSISDN validation success. updating the validation trigger");
            }
            callback.onValidated();
        }
        else
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("MSISDN validation failed. remove stale data");
            }
            ValidationSettings.clearValidationData();
            callback.onInvalidated();
        }
    }

    @Override
    public final Done requestValidation()
    {
        requested = true;
        timedOut = false;
        // Stays FAILED on the HTTP path when the URL is null or the response lacks the success
        // marker; the SMS path always returns OK.
        Done done = Done.FAILED;
        String validationProtocol = ValidationSettings.getProtocol();
        if (LOG.isFineTraceEnabled())
        {
            LOG.fineTrace("sendValidationMessage(). protocol = " + validationProtocol);
        }
        if ("http".equals(validationProtocol))
        {
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("executing sendHttpValidationMessage");
            }
            String msisdn = ValidationSettings.getSimMsisdn();
            String validationURL = ValidationSettings.getValidationUrl();
            // With no URL nothing is sent and onValidationResult is not called, so no callback
            // fires for this request.
            if (validationURL == null)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Can't get validationURL , but client is configured for HTTP MSISDN Validation");
                }
            }
            else
            {
                int proxyPort = -1;
                String proxyServer = null;

                if (ValidationSettings.isProxyEnabled())
                {
                    proxyPort = ValidationSettings.getProxyPort();
                    proxyServer = ValidationSettings.getProxyServer();
                    // An empty configured host is turned into null so sendHttpValidation skips the
                    // proxy.
                    if (proxyServer != null && proxyServer.length() == 0)
                    {
                        proxyServer = null;
                    }
                }
                String key = CryptoUtil.encodeXoredToken(deviceInfo.getAddress());
                String response =
                        sendHttpValidation(validationURL, key, msisdn, proxyServer, proxyPort);

                String msisdn1 = null;
                // Success is judged only by the marker anywhere in the body; the MSISDN is taken
                // as its first whitespace-separated token, e.g. "12345 ErrorCode:0" yields
                // "12345".
                if (response != null && response.length() > 0 && response.contains("ErrorCode:0"))
                {
                    msisdn1 = response.split("\\s")[0];
                    done = Done.OK;
                }
                // Called with null on failure, which leads to handleValidationOutcome(false) and
                // clears the stored data.
                onValidationResult(msisdn1);
            }
        }
        else
        {
            // SMS protocol: the message is composed but not sent from here
            String phoneNumber = ValidationSettings.getValidationPhoneNumber();
            String message =
                    ValidationSettings.getValidationKeyword()
                            + " "
                            + CryptoUtil.encodeXoredToken(deviceInfo.getAddress());
            done = Done.OK;
        }
        return done;
    }

    @Override
    public final void onValidationResult(String msisdn)
    {
        if (timedOut)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("MSISDN validation event ignored, validation timed out!");
            }
            return;
        }
        if (msisdn != null)
        {
            // We should store SIM MSISDN upon receiving response from server.
            // This way we can later detect ISP changing the msisdn
            ValidationSettings.storeMsisdn(msisdn);
            // Saves the number read from the SIM now, not the server's value; isValidationNeeded
            // later compares the SIM with this saved copy.
            ValidationSettings.storeSimMsisdn(ValidationSettings.getSimMsisdn());
            // Saves the relay address so that a later change of relay forces revalidation.
            ValidationSettings.storeRelayHost(ClientEngine.getInstance().getRelayAddress());
            String imsi = ValidationSettings.getImsi();
            // An unreadable IMSI leaves the previously stored one in place.
            if (!CodecUtils.isEmpty(imsi))
            {
                ValidationSettings.storeImsi(imsi);
            }

            // Marks that profile data must be refreshed after the stored MSISDN changes.
            ClientState.setProfileUpdateNeeded(true);
            handleValidationOutcome(true);
        }
        else
        {
            // A null MSISDN clears the stored validation data through handleValidationOutcome, so
            // isMsisdnMissing becomes true.
            handleValidationOutcome(false);
        }
    }


    @Override
    public final boolean isValidationNeeded()
    {
        boolean result = true;

        // The checks run in order and the first match decides; only when a stored MSISDN exists
        // are the IMSI, SIM number and relay compared.
        if (!ValidationSettings.isValidationEnabled())
        {
            result = false;

            LOG.fineTrace("validation is not enabled");
        }
        else if (!ValidationSettings.isValidationPossible())
        {
            result = false; //it is not possible due to lack of required parameters 

            LOG.fineTrace("validation is not possible. some of the required params are missing");
        }
        else if (ValidationSettings.isMsisdnMissing())
        {
            // MSISDN Validation is enabled and not done yet - SO it is required

            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("MSISDN Validation is enabled and not done yet - so it is required");
            }
        }
        else
        {
            // MSISDN was received earlier
            String currentImsi = ValidationSettings.getImsi();
            String storedImsi = ValidationSettings.getStoredImsi();
            // An unreadable current IMSI (null or empty) never counts as a change. A readable one
            // counts as a change when no IMSI was stored.
            boolean imsiChanged =
                    !CodecUtils.isEmpty(currentImsi) && !currentImsi.equals(storedImsi);
            if (imsiChanged)
            {
                if (LOG.isFineTraceEnabled())
                {
                    LOG.fineTrace("Sim Card Changed");
                }
                // Returns at once so the remaining comparisons are skipped.
                return true;
            }

            String storedSimMsisdn = ValidationSettings.getSimMsisdn(); // current msisdn
            String lastValidatedSimMsisdn = ValidationSettings.getStoredSimMsisdn(); // Msisdn last validated
            // Only reports a change when both numbers are present and differ by
            // PhoneNumberUtils.compare, which matches numbers that differ in formatting; a missing
            // number on either side never triggers revalidation.
            boolean msisdnChanged = 
                    !CodecUtils.isEmpty(storedSimMsisdn)
                            && !CodecUtils.isEmpty(lastValidatedSimMsisdn)
                            && !PhoneNumberUtils.compare(storedSimMsisdn, lastValidatedSimMsisdn);

            if (msisdnChanged)
            {
                if (LOG.isFineTraceEnabled())
                {
                    LOG.fineTrace("MSISDN Changed");
                }
                return true;
            }

            String currentRelayHost = ClientEngine.getInstance().getRelayAddress();
            String storedRelayHost = ValidationSettings.getRelayHost();
            // getRelayHost defaults to "", so any non-empty current relay counts as changed when
            // none was stored; an empty current relay never does.
            boolean relayAddressChanged =
                    !CodecUtils.isEmpty(currentRelayHost)
                            && !currentRelayHost.equals(storedRelayHost);

            if (relayAddressChanged)
            {
                if (LOG.isFineTraceEnabled())
                {
                    LOG.fineTrace("Relay address changed ");
                }
                return true;
            }

            // sim card, msisdn and relay are unchanged,
            // so the msisdn is stored correctly and validation is not needed
            if (LOG.isFineTraceEnabled())
            {
                LOG.fineTrace("MSISDN is already validated");
            }

            result = false;
        }
        return result;
    }

    @Override
    public final boolean isRequested()
    {
        return requested;
    }

    @Override
    public final void onTimeout()
    {
        // The flag is set before the failure is reported, so a server result that arrives after
        // the timeout is ignored instead of overriding the failure.
        timedOut = true;
        handleValidationOutcome(false);
    }

}
