package com.pelvitec.client.transport;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.appcache.PackageMonitor;
import com.pelvitec.client.validation.ValidationSettings;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.Logger;
import com.pelvitec.oc.R;
import com.pelvitec.io.EndpointInfo;
import com.pelvitec.io.IdGenerator;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.ProvisioningReport;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.util.DeviceInfo;
import com.pelvitec.util.Done;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.StringMap;
import com.pelvitec.util.CodecUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Transport settings kept in a properties file: client keys, relay info and known endpoints.
 */
public class TransportSettings extends IdGenerator {

    private static final Logger LOG = Logger.getLogger(TransportSettings.class);
    private String client_address;
    private HashMap<PacketAddress, Byte> relayHints;
    private int settingsIndex;
    private boolean saveEnabled;
    /**
     * Static, so one value is shared by every instance, and setLteDormancyTimer changes it for all
     * of them.
     */
    private static long lteDormancyTimer = -1;
    IntKeyedMap settings;

    static {
	// The timer resource is read in seconds and scaled to milliseconds (30 becomes 30000). Any
	// flag value other than exactly 1 leaves it at -1.
	int radioLogEnabled = AppContext.appContext.getResources().getInteger(R.integer.lte_radio_log_enabled);
	long l = radioLogEnabled == 1 ? (AppContext.appContext.getResources().getInteger(R.integer.lte_dormancy_timer) * 1000) : -1;
	lteDormancyTimer = l;
    }

    public TransportSettings(String clientAddress, int index) {
	this.relayHints = new HashMap<PacketAddress, Byte>();
	this.client_address = clientAddress;
	this.settingsIndex = index;
	this.saveEnabled = true;

	// A missing or unreadable file loads as an empty map, which makes the block below generate new
	// keys and overwrite the file.
	this.settings = SettingsFileStore.load(SettingsFileStore.getFileName(clientAddress, index));

	// slots 1 and 2 hold the generated keys, slot 5 the known endpoints
	if (!settings.containsKey(1)) {
	    Object[] keys = CryptoUtil.generateKeyPair();
	    // keys[1] is what getPublicKey returns and keys[0] is what getPrivateKey returns, so this
	    // order must not change.
	    settings.put(1, keys[1]);
	    settings.put(2, keys[0]);
	    StringMap map = new StringMap();
	    // getEndpointInfo and setEndpointInfo cast and use slot 5 without a null check, so it has
	    // to exist from the first save.
	    settings.put(5, map);
	    // Keys are persisted at once so the same pair is reused after a restart.
	    save();
	}
    }

    private static EndpointInfo toEndpointInfo(IntKeyedMap customProperties) {
	if (customProperties == null)
	    return null;

	return new EndpointInfo(customProperties);
    }

    public static void setLteDormancyTimer(long value) {
	lteDormancyTimer = value;
    }

    public static int getDormancyTimeoutMs() {
	return readDormancyTimeout();
    }

    private void save() {
	if ((this.settings != null) && (this.saveEnabled)) {
	    SettingsFileStore.save(this.settings, SettingsFileStore.getFileName(this.client_address, this.settingsIndex));
	}
    }

    private static int readDormancyTimeout() {
	Integer dormancyTimoutMs = Integer.valueOf(AppContext.appContext.getResources().getInteger(R.integer.settings_dormancy_timeout));

	// A zero resource value means unset and falls back to 15000 ms.
	if ((dormancyTimoutMs == null) || (dormancyTimoutMs.intValue() == 0)) {
	    return 15000;
	}
	return dormancyTimoutMs.intValue();
    }

    @Override
    public final byte getRelayHint(PacketAddress pAddress) {
	// Every read and write of relayHints locks the map itself, so get and put from different
	// threads do not interleave.
	synchronized (this.relayHints) {
	    Byte dynByte = this.relayHints.get(pAddress);
	    // An address that has no hint yet reads as 0.
	    byte b = dynByte != null ? dynByte.byteValue() : 0;
	    return b;
	}
    }

    @Override
    public final EndpointInfo getEndpointInfo(byte localInstance, PacketAddress pServerAddr) {
	if (Logger.isDebugEnabled()) {
	    LOG.debug("SDTransportSettings.getEndpointInfo() for " + pServerAddr + " localInstance:" + localInstance);
	}
	EndpointInfo endpointInfo = null;
	if (ParamKeys.isRelayAddress(pServerAddr)) {
	    if (Logger.isDebugEnabled()) {
		LOG.debug("Using relayInfo");
	    }

	    // All relay addresses share the single entry in slot 4, whatever the local instance.
	    endpointInfo = toEndpointInfo((IntKeyedMap) this.settings.get(4));
	} else {

	    // This key must stay identical to the one built in setEndpointInfo, or stored endpoints
	    // are never found again.
	    String endpointName = (PacketAddress.getLocalName() + " " + pServerAddr.toShortString() + "X" + localInstance);
	    StringMap knownEndpoints = (StringMap) this.settings.get(5);

	    IntKeyedMap endpointProperties = (IntKeyedMap) knownEndpoints.get(endpointName);

	    endpointInfo = toEndpointInfo(endpointProperties);
	    if (endpointInfo != null) {
		if (Logger.isDebugEnabled()) {
		    LOG.debug("Endpoint found from KnowndEndpoints:");
		}
	    } else {
		if (Logger.isDebugEnabled()) {
		    LOG.debug("Endpoint not found, knownEndpoints:" + knownEndpoints);
		}

		endpointInfo = null;
	    }
	}
	return endpointInfo;
    }

    @Override
    public final PacketAddress getAddress() {
	PacketAddress properties;
	// Slot 3 is written by setRelayInfo and removed by clearRelayInfo. Without it, a placeholder
	// address of 0 is returned.
	if (this.settings.containsKey(3)) {
	    properties = (PacketAddress) this.settings.get(3);
	} else {
	    properties = new PacketAddress(0, (byte) 0);
	}

	return properties;
    }

    @Override
    public final Done setEndpointInfo(byte localInstance, PacketAddress pAddress, EndpointInfo pEndpointInfo) {
	String endpointName = PacketAddress.getLocalName() + " " + pAddress.toShortString() + "X" + localInstance;

	StringMap knownEndpoints = (StringMap) this.settings.get(5);
	// This replaces any entry stored under the same key. SUCCESS is returned even if the save
	// fails, because save only logs IOException.
	knownEndpoints.put(endpointName, pEndpointInfo.toPayload());
	save();
	return Done.OK;
    }

    @Override
    public final void setRelayHint(PacketAddress pAddress, byte relayHint) {
	boolean dbg = Logger.isDebugEnabled();

	if (dbg) {
	    LOG.debug("RelayHint set to:" + relayHint + " Address:" + pAddress);
	}

	synchronized (this.relayHints) {
	    this.relayHints.put(pAddress, Byte.valueOf(relayHint));
	}
    }

    @Override
    public final void setRelayInfo(PacketAddress clientAddress, EndpointInfo pEndpointInfo) {
	// Both slots are written before a single save, so the file holds either both or neither.
	this.settings.put(4, pEndpointInfo.toPayload());
	this.settings.put(3, clientAddress);
	save();
	PackageMonitor.resetInitialListSent();

	if (Logger.isDebugEnabled()) {
	    LOG.debug("SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
	}
    }

    @Override
    public final byte[] getPrivateKey() {
	return (byte[]) this.settings.get(2);
    }

    @Override
    public final ProvisioningReport getInfo() {
	List list = new ArrayList(2);
	list.add(Short.valueOf(TransportHeader.DEFLATE_PROTOCOL));
	list.add(Short.valueOf(TransportHeader.DES_PROTOCOL));

	String clientAddress = AppContext.getVersionName();
	TelephonyManager manager = (TelephonyManager) AppContext.appContext.getSystemService("phone");

	String seedValue = ValidationSettings.getStoredMsisdn();

	if (CodecUtils.isEmpty(seedValue)) {
	    seedValue = DeviceInfo.getDefaultSeed();
	}
	String clientDeviceModel = Build.MODEL;
	String clientOsVersion = Build.VERSION.RELEASE;
	String deviceId = manager.getDeviceId();
	String userIdProperty = AppContext.appContext.getResources().getString(R.string.general_provisioning_id);
	String countryCode = DeviceInfo.getCountryCode(Locale.getDefault());
	String manufacturerName = Build.MANUFACTURER;
	String deviceImei = DeviceInfo.getImei();
	int pushTriggerPort = AppContext.appContext.getResources().getInteger(R.integer.push_trigger_port);
	String pushHeaderProperty = AppContext.appContext.getResources().getString(R.string.push_trigger_header);
	// A null subscriber id is sent as an empty string.
	String iccid = manager.getSubscriberId() != null ? manager.getSubscriberId() : "";

	int dormancyTimeoutMs = readDormancyTimeout();
	long lteDormancyTimerMs = lteDormancyTimer;
	long esn = DeviceInfo.getEsn(manager.getDeviceId()).longValue();
	int dataTransferMode = DeviceInfo.getDataTransferMode();
	String tz = TimeZone.getDefault().getID();
	boolean msisdnValidationEnabled = AppContext.appContext.getResources().getInteger(R.integer.general_msisdn_validation_enabled) == 1;
	String msisdn = DeviceInfo.getMsisdn();

	ProvisioningReport packetV1 = ProvisioningReport.create("Android Client", clientAddress, list, seedValue, "Android", "vendor.example", clientDeviceModel, clientOsVersion,
		deviceId, userIdProperty, countryCode, "Android", manufacturerName, deviceImei, pushTriggerPort, pushHeaderProperty, iccid,
		esn, dormancyTimeoutMs, lteDormancyTimerMs, dataTransferMode, tz, msisdnValidationEnabled, msisdn);

	// Trigger mode is 2 when the enable flag is positive and 0 otherwise.
	int pushTriggerMode = AppContext.appContext.getResources().getInteger(R.integer.push_android_enable_trigger) > 0 ? 2 : 0;

	boolean pushForceListenMode = AppContext.appContext.getResources().getInteger(R.integer.push_android_enforce_trigger) > 0;

	// seedValue already holds the default-seed fallback by this point, so the downgrade happens
	// only when both seeds are empty.
	if ((pushTriggerMode == 2) && (!pushForceListenMode) && (CodecUtils.isEmpty(seedValue))) {
	    pushTriggerMode = 0;
	}
	packetV1.put(109, Integer.valueOf(pushTriggerMode));
	return packetV1;
    }

    /**
     * @return the key shared with the relay in hex, or null before the first registration
     */
    public final String getTrafficKey() {
	EndpointInfo endpointInfo = toEndpointInfo((IntKeyedMap) this.settings.get(4));
	byte[] key = endpointInfo != null ? endpointInfo.getPublicKey() : null;
	if (key == null) {
	    return null;
	}
	StringBuilder hex = new StringBuilder(key.length * 2);
	for (byte b : key) {
	    hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
	}
	return hex.toString();
    }

    @Override
    public final byte[] getPublicKey() {
	return (byte[]) this.settings.get(1);
    }

    @Override
    public final void clearRelayInfo() {
	if (Logger.isDebugEnabled()) {
	    LOG.debug("clearing relay info");
	}
	// Once these are removed, getClientAddress returns the placeholder and getRelayAddress returns
	// null.
	this.settings.remove(4);
	this.settings.remove(3);
	save();
    }

    @Override
    public final String getRelayAddress() {
	EndpointInfo endpointInfo = toEndpointInfo((IntKeyedMap) this.settings.get(4));

	String endpointAddress = null;
	if (endpointInfo != null) {
	    endpointAddress = endpointInfo.getLabel();
	}
	return endpointAddress;
    }

    @Override
    public final void refreshRelayInfo() {
	// This requires relay info in slot 4. It rebuilds the stored properties by converting through
	// EndpointInfo.
	EndpointInfo endpointInfo = toEndpointInfo((IntKeyedMap) this.settings.get(4));
	this.settings.put(4, endpointInfo.toPayload());
	save();
    }

}
