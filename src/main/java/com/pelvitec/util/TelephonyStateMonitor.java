package com.pelvitec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.LocationRequest;
import com.pelvitec.asimov.ocengine.DataBlocker;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineCommand;
import com.pelvitec.asimov.ocengine.OCVPNService;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.alarm.Alarm;
import com.pelvitec.client.core.alarm.AlarmBuilder;
import com.pelvitec.client.core.alarm.AlarmType;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.StatisticService;
import com.pelvitec.telemetry.PhoneState;
import com.pelvitec.telemetry.SystemEventType;
import com.pelvitec.vpnui.util.VpnPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone state listener that also implements the three Google Play interfaces whose methods a(),
 * a(a_2), b() and c() appear below. It keeps the dormancy, roaming and network flags that the
 * engine reads. It also fills a CellSnapshot that getCellInfoBundle turns into a bundle.
 */
public class TelephonyStateMonitor extends PhoneStateListener 
implements com.google.android.gms.common.c, com.google.android.gms.common.d, com.google.android.gms.location.e{

	static final TaggedLogger logger = TaggedLogger.getInstance(TelephonyStateMonitor.class);

	private LocationConnectionResult connectionResult;

	private DataActivityState dataActivityState = DataActivityState.DAS_UNKNOWN;
	/**
	 * Whether the mobile connection is currently considered dormant.
	 */
	volatile boolean dormant = true;
	/**
	 * Set when the data connection state changes to disconnected, cleared on any
	 * other data connection state.
	 */
	private volatile boolean dataDisconnected = false;
	// Wether the device contains Google Play Services
	private boolean googlePlayAvailable = false;
	// Wether the device has connected google play service
	private boolean googleApiConnected = false;
	/**
	 * Static, so every instance shares one value. The constructor and each DATA_CONNECTED event
	 * reload it from TransportSettings.
	 */
	static int dormancyTimeoutMs = 15000;
	
	// Cell state variables
	CallStateListener callStateHandler = new CallStateListener(this);
	/**
	 * The snapshot fields carry other data than their names suggest. cellId holds the MCC and psc
	 * the MNC. rssi holds the cell id and networkType the area code. operatorName holds the radio
	 * type or "WIFI", operatorCode the data subtype or "WIFI", and lac the signal in dBm.
	 * getCellInfoBundle reads them back in that sense, so the writers and that reader must change
	 * together.
	 */
	CellSnapshot cellState = new CellSnapshot();

	/**
	 * A flag to indicate if we are connected to a roaming network or not.
	 */
	volatile boolean roaming = false;
	
	/**
	 * A flag to indicate if the mobile data connection is connected
	 */
	public static volatile boolean mobileDataConnected = false;

	/**
	 * A flag to indicate the current network type.  True for mobile networks, false otherwise.
	 */
	volatile boolean onMobileNetwork = false;
	
	// Context used to reach the system services
	Context context;
	// Used for Location Update
	private volatile Alarm locationAlarm;
	/**
	 * Created once per monitor and handed to the location alarm below.
	 */
	private final Runnable locationUpdateTask = new LocationUpdateTask(this);
	// Used for Telephony Update
	TelephonyManager telephonyManager;
	/**
	 * Is coarse location tracking permitted?
	 */
	boolean coarseLocationPermitted;
	// The Google Play Client
	private com.google.android.gms.location.d locationClient;
	private LocationRequest locationRequest;

	/**
	 * The alarm, request and client are set up only when the Play Services check returns 0.
	 * Otherwise locationClient, locationRequest and locationAlarm stay null, and getLocation
	 * always returns null.
	 */
	private TelephonyStateMonitor(final Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// Checked once here. A permission granted later has no effect on this instance.
		coarseLocationPermitted = (this.context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED);
		
		// Read the dormancy timeout from the configuration
		dormancyTimeoutMs = TransportSettings.getDormancyTimeoutMs();
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("TelephonyStateMonitor::TelephonyStateMonitor() Read configuration Dormancy Timeout value " 
					+ dormancyTimeoutMs);
		}
		// Get information for the Google Play Service
		if (com.google.android.gms.common.f.a(this.context) == 0) {
			logger.info("[GooglePlayService]:Google Play Service Available.");
			googlePlayAvailable = true;
		} else {
			logger.info("[GooglePlayService]:Google Play Service Unavailable.");
			googlePlayAvailable = false;
		}
		
		if (googlePlayAvailable) {
			// Create the Google Play Client
			locationClient = new com.google.android.gms.location.d(this.context, this, this);
			
			locationRequest = LocationRequest.a();
			locationRequest.b();
			locationRequest.c();
			locationRequest.d();
			
			// 1800000 ms is 30 minutes, so the first report comes half an hour after construction
			// and then every 30 minutes.
			locationAlarm = new AlarmBuilder(AlarmType.LOCATION_UPDATA, locationUpdateTask)
	        				.setTriggerTime(System.currentTimeMillis() + 1800000L)
	        				.setIntervalMillis(1800000L)
	        				.build();

			Z7AlarmManagerImpl.getInstance().scheduleAlarm(locationAlarm);
			
			// Connect to Google Play Service
			connectGooglePlay();
		}
		
		// This mask covers cell info and signal strengths only. The call, cell location, data and
		// service callbacks below are invoked only if this listener is registered for them
		// elsewhere.
		telephonyManager.listen(
					 this,
				  	 PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/**
	 * The byte argument is ignored. It only gives this package-visible constructor a signature
	 * distinct from the private one.
	 */
	TelephonyStateMonitor(final Context context, byte ignored) {
		this(context);
	}

	/**
	 * Translates a CellLocation into a snapshot of the current cell.
	 * 
	 * @param location The location to translate.
	 * @return the cell id, area code and radio type contained in the provided location.
	 */
	private static CellLocationInfo cellInfoFromLocation(
			final CellLocation location) {
		// Starts from CellLocationInfo's defaults, which are returned unchanged for a null
		// location or for types other than GSM and CDMA.
		final CellLocationInfo cellInfo = new CellLocationInfo((byte) 0);
		if (location != null) {
			if (location instanceof GsmCellLocation) {
				final GsmCellLocation gsmLoc = (GsmCellLocation) location;
				cellInfo.cellId = gsmLoc.getCid();
				cellInfo.lac = gsmLoc.getLac();
				cellInfo.radioType = "GSM";
			} else if (location instanceof CdmaCellLocation) {
				final CdmaCellLocation cdmaLoc = (CdmaCellLocation) location;
				// For CDMA the base station id stands in for the cell id and the network id for
				// the area code.
				cellInfo.cellId = cdmaLoc.getBaseStationId();
				cellInfo.lac = cdmaLoc.getNetworkId();
				cellInfo.radioType = "CDMA";
			}
		}
		return cellInfo;
	}

	/**
	 * Handles a connectivity change broadcast: updates the dormancy, roaming, operator and
	 * cell state and reports the new active network to the engine.
	 */
	static void handleNetworkChangeEvent(final TelephonyStateMonitor monitor, final Context context, final Intent intent) {
		// "networkInfo" and "otherNetwork" are extras of the connectivity broadcast, and either
		// may be absent. Nothing is updated when networkInfo is null.
		final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
		final NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra("otherNetwork");
		ConnectivityManager connectivityManager;
		NetworkInfo activeNetworkInfo;
		// Without a context or a connectivity service the active network is treated as unknown.
		if (context != null
				&& (connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		} else {
			activeNetworkInfo = null;
		}
		if (TaggedLogger.isDebugEnabled()) {
			Bundle extras = null;
			String reason = null;
			String extraInfo = null;
			if (intent != null) {
				extras = intent.getExtras();
				reason = intent.getStringExtra("reason");
				extraInfo = intent.getStringExtra("extraInfo");
			}
			logger.debug("TelephonyStateMonitor::handleNetworkChangeEvent(): " + intent
					+ ", extras: " + (extras == null ? "" : (Object) extras.keySet()) + ", reason="
					+ reason + ", extraInfo=" + extraInfo + ", networkInfo={" + networkInfo
					+ "}, otherNetwork={" + otherNetworkInfo + "}, activeNetwork={"
					+ activeNetworkInfo + "}");
		}
		if (networkInfo != null) {
			// Is another mobile network still available?
			boolean otherIsMobile;
			// The active network is consulted only when otherNetwork exists and is not mobile.
			// With no otherNetwork extra the answer is false.
			if (otherNetworkInfo != null) {
				otherIsMobile = otherNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
				if (!otherIsMobile && activeNetworkInfo != null) {
					otherIsMobile = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
				}
			} else {
				otherIsMobile = false;
			}
			// Dormancy is forced back to true when a handled type reports DISCONNECTED and no
			// mobile network remains. A WiFi disconnect qualifies as well, since
			// isMobileNetworkType accepts TYPE_WIFI.
			if (isMobileNetworkType(networkInfo.getType()) && networkInfo.getState() == State.DISCONNECTED
					&& !otherIsMobile && !monitor.dormant) {
				if (TaggedLogger.isDebugEnabled()) {
					logger.debug("TelephonyStateMonitor::handleNetworkChangeEvent(): Resetting mBIsDormant("
							+ monitor.dormant + ") to true");
				}
				monitor.dormant = true;
			}
			networkInfo.getType();
			final String typeName = networkInfo.getTypeName();
			final String reason = networkInfo.getReason();
			final String state = networkInfo.getState().toString();
			String subtypeName = "";
			String operatorName = "";
			int cellId = -1;
			int areaCode = -1;
			// Every non-WiFi type, including Ethernet or Bluetooth, takes this branch and sets
			// onMobileNetwork.
			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				monitor.onMobileNetwork = true;
				monitor.roaming = networkInfo.isRoaming();
				subtypeName = networkInfo.getSubtypeName();
				operatorName = monitor.telephonyManager.getNetworkOperatorName();
				// Falls back to the SIM operator name when the network reports none.
				if (CodecUtils.isEmpty(operatorName)) {
					operatorName = monitor.telephonyManager.getSimOperatorName();
				}
				// Without coarse location permission, cellId and areaCode stay -1 and the
				// snapshot's cell fields keep their previous values.
				if (monitor.coarseLocationPermitted) {
					final CellLocationInfo info = cellInfoFromLocation(monitor.telephonyManager.getCellLocation());
					cellId = info.cellId;
					areaCode = info.lac;
					monitor.cellState.rssi = info.cellId;
					monitor.cellState.networkType = info.lac;
					monitor.cellState.operatorName = info.radioType;
					monitor.cellState.operatorCode = subtypeName;
				}
			} else {
				// "WIFI" in operatorName later suppresses the fallback cell entry in
				// getCellInfoBundle.
				monitor.cellState.operatorName = "WIFI";
				monitor.cellState.operatorCode = "WIFI";
				monitor.onMobileNetwork = false;
				monitor.roaming = false;
			}
			String networkOperator = monitor.telephonyManager.getNetworkOperator();
			if (CodecUtils.isEmpty(networkOperator)) {
				networkOperator = monitor.telephonyManager.getSimOperator();
				if (TaggedLogger.isDebugEnabled()) {
					logger.warn("getNetworkOperator return empty, try to use getSimOperator and get " + networkOperator);
				}
			}
			// The operator code is the 3 digit MCC followed by the MNC
			if (networkOperator != null && networkOperator.length() > 3) {
				// For example, "310260" gives MCC 310 and MNC 260, and "23415" gives 234 and 15. A
				// parse failure leaves the previous values.
				try {
					monitor.cellState.cellId = Integer.parseInt(networkOperator.substring(0, 3));
					monitor.cellState.psc = Integer.parseInt(networkOperator.substring(3));
				} catch (Exception e) {
					if (TaggedLogger.isWarnEnabled()) {
						logger.warn("Can't get mmc from operator " + networkOperator + " because " + e.getMessage());
					}
				}
			} else {
				// A null operator code, or one of three characters or fewer, resets both to 0.
				monitor.cellState.cellId = 0;
				monitor.cellState.psc = 0;
			}
			if (TaggedLogger.isDebugEnabled()) {
				logger.debug("updateMMC as mmc " + monitor.cellState.cellId + ", mnc " + monitor.cellState.psc);
			}
			// Reported on every broadcast with a networkInfo, after roaming and the snapshot are
			// updated. cellId and areaCode are -1 on WiFi.
			OCEngine.activeNetworkChanged(typeName, subtypeName, state, reason, operatorName, cellId, areaCode,
					monitor.roaming);
			// mobileDataConnected is static, so it reflects the last broadcast any monitor
			// handled. It is false whenever the reported network is WiFi.
			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected()) {
					mobileDataConnected = true;
					logger.debug("[mobile_data]mobile data connected");
					// The UI is notified only for a connected non-WiFi network, and only while the
					// DataBlocker is enabled.
					if (DataBlocker.getInstance().isEnabled()) {
						logger.debug("[mobile_data]send intent to ui side");
						OCVPNService.notifyMobileDataConnected(monitor.context);
					}
				} else {
					mobileDataConnected = false;
					logger.debug("[mobile_data]mobile data unconnected");
				}
			} else {
				mobileDataConnected = false;
			}
		}
	}
	
	/**
     * Utility function used to check if the given Connectivity Manager
     * connection type is one of the handled network connectivity types.
     * 
     * @param connectivityType the Connectivity Manager connection type
     * @return TRUE for TYPE_MOBILE, TYPE_WIFI and TYPE_WIMAX, FALSE
     * otherwise
     */
    public static boolean isMobileNetworkType(int connectivityType)
    {
    	// Every type not listed in the first group returns false.
    	boolean ret = false;
    	switch (connectivityType)
    	{
    		case ConnectivityManager.TYPE_MOBILE:
    		case ConnectivityManager.TYPE_WIFI:
    		case ConnectivityManager.TYPE_WIMAX:
    		{
    			ret = true;
    		}
    		break;
    		
    	    case ConnectivityManager.TYPE_BLUETOOTH:
    	    case ConnectivityManager.TYPE_DUMMY:
    	    case ConnectivityManager.TYPE_ETHERNET:
    	    case ConnectivityManager.TYPE_MOBILE_DUN:
    	    case ConnectivityManager.TYPE_MOBILE_HIPRI:
    	    case ConnectivityManager.TYPE_MOBILE_MMS:
    	    case ConnectivityManager.TYPE_MOBILE_SUPL:
    	    
    	    // Do nothing for these connectivity types.
    		break;
    	}
    		
    	return ret;
    }
    
    /**
     * Returns the singleton instance of the TelephonyStateMonitor object.
     * @return The instance of TelephonyStateMonitor
     */
    public static TelephonyStateMonitor getInstance()
    {
    	return DefaultInstanceHolder.defaultInstance;
    }
    
    /**
     * Utility function used to retrieve the active network connectivity type
     * currently in use.
     * 
     * @return "wifi" or "mobile" for a connected WiFi or mobile network, empty string otherwise.
     * @see android.net.ConnectivityManager
     */
    public static String getActiveNetworkType()
    {
		// Uses the application context from AppContext rather than one supplied by the caller.
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return "";
		}
		int connectionType = ConnectivityManager.TYPE_DUMMY;
		
		// Get WiFi info in case WiFi is activated
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// WiFi wins when both WiFi and mobile are CONNECTED. A connecting or suspended network
		// counts as not connected.
		if (networkInfo != null && 
			networkInfo.getState() == State.CONNECTED)
		{
			// WiFi is active, assign connection type to return.
			connectionType = ConnectivityManager.TYPE_WIFI;
		}
		else
		{
			// WiFi either not activated or not connected, check to see if
			// mobile network is.
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null &&
				networkInfo.getState() == State.CONNECTED)
			{
				connectionType = ConnectivityManager.TYPE_MOBILE;
			}
		}
		switch(connectionType)
		{
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return "";
		}
    }
    
    /**
     * Utility function used to retrieve the currently active mobile network subtype name.
     * 
     * @return  String representing the active mobile network type, such as EDGE,
     * UMTS, etc.  Empty string if the device is not currently connected to a mobile network.
     * @see android.net.ConnectivityManager, android.telephony.TelephonyManager
     */
    public static String getMobileSubtypeName()
    {
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return "";
		}
		// Get mobile network info
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Only CONNECTED counts. A CONNECTING or SUSPENDED mobile network gives an empty string.
		if (networkInfo != null && 
			networkInfo.getState() == State.CONNECTED)
		{
			// The mobile network is currently connected, return the subtype name.
			return networkInfo.getSubtypeName();
		}
		else
		{
			return "";
		}
    }

    /**
     * Utility function used to determine if the current connection type is a roaming mobile network.
     * 
     * @return True if the current connection is roaming over a mobile network, false otherwise.
     * @see android.net.ConnectivityManager
     */
    public static boolean isMobileRoaming()
    {
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}
		// Get mobile network info
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Roaming is reported only while mobile is CONNECTED, and is false otherwise.
		if (networkInfo != null && 
			networkInfo.getState() == State.CONNECTED)
		{
			// The mobile network is currently connected, return the roaming flag.
			return networkInfo.isRoaming();
		}
		else
		{
			return false;
		}
    }

    /**
     * Runs from the location alarm and from c(). Latitude and longitude are sent as decimal
     * strings, and nothing is sent when no location is available.
     */
    final void reportLocation() {
		final Location location = getLocation();
		if (location != null) {
			OCEngine.reportZ7SystemLog(SystemEventType.LOCATION.getCode(), Double.toString(location.getLatitude()), Double
					.toString(location.getLongitude()), "");
		}
	}
    
    // Google Play Services connected: start requesting location updates
    @Override
    public final void a() {
    	 logger.info("[GooglePlayService]:onConnected");
    	 // Set before locationClient.a is called. getLocation returns null until this has run.
    	 googleApiConnected = true;
    	 locationClient.a(locationRequest, this);
    }
    
    /**
     * Each call registers a separate ConnectivityReceiver with the given context and keeps no
     * reference to it.
     */
    public final void registerConnectivityReceiver(final Context context) {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		final BroadcastReceiver networkMonitor = new ConnectivityReceiver(this);
		context.registerReceiver(networkMonitor, filter);
	}
    
    // Google Play Services connection failed
    @Override
    public final void a(com.google.android.gms.common.a_2 connectionResult) {
    	logger.info("[GooglePlayService]:onConnectionFailed: " + connectionResult);
    	googleApiConnected = false;
    	// A null result only records the retry time and clears the stored result. A non-null one
    	// replaces the stored result and raises the notification only when VpnPreferences reports
    	// a retry is due. In between, the previous stored result remains.
    	if (connectionResult == null) {
    		VpnPreferences.setLocationConnectRetryTime(context);
    		this.connectionResult = null;
    	}else {
    		if (VpnPreferences.isLocationConnectRetryDue(context)) {
    			VpnPreferences.setLocationConnectRetryTime(context);
        		this.connectionResult = new LocationConnectionResult();
        		this.connectionResult.setResultCode(connectionResult.a());
        		this.connectionResult.setPendingIntent(connectionResult.b());
        		// A null message is passed on as an empty string.
        		CharSequence errMsg = com.google.android.gms.common.f.a(connectionResult.a());
        		OCNotificationManager.getInstance().onLocationConnectionFail(errMsg == null ? "" : errMsg.toString());
    		}else {
    			logger.warn("The notification only shows once one day");
    		}
    	}
    }

    /**
     * handleNetworkChangeEvent can also force this flag back to true.
     */
    public final void onDormancyStateChange(boolean dormant) {
        if (TaggedLogger.isDebugEnabled()) {
            logger.debug("TelephonyStateMonitor::onDormancyStateChange(): is dormant: " + dormant);
        }
        this.dormant = dormant;
    }
    
    // Google Play Services disconnected
    @Override
    public final void b() {
    	logger.info("[GooglePlayService]:onDisconnected");
    	// Nothing here reconnects, so connectGooglePlay has to be called again.
    	googleApiConnected = false;
    }

    // Location changed: report it and notify the engine
    @Override
    public final void c() {
    	logger.info("[GooglePlayService]:onLocationChanged:" + googlePlayAvailable + "," + googleApiConnected);
		reportLocation();
        // Sent on every call, even when no location could be reported.
        OCEngine.notifyQoEConditionsChange(onMobileNetwork, roaming, true, OCEngineCommand.RESET);
    }
    
    /**
     * Is connection being maintained in dormant state?
     * 
     * @return TRUE if the connection is dormant or the data connection is down, FALSE otherwise
     */
    public final boolean isDormant() {
        // dormant starts true and dataDisconnected false, so a new monitor reports dormant until
        // told otherwise.
        return this.dormant || this.dataDisconnected;
    }
    
    /***
     * Fetches Location from Google Play Service.
     * 
     * @return the current Location
     */
    public final Location getLocation() {
    	logger.info("[GooglePlayService]:getLocation:" + googlePlayAvailable + "," + googleApiConnected);
    	Location loc = null;
    	// Both flags must be true. Otherwise null is returned without touching locationClient,
    	// which is null when Play Services is unavailable.
    	if (googlePlayAvailable && googleApiConnected) {
    		loc = locationClient.a();
    		if (loc != null) {
    			logger.info("[GooglePlayService]:Latitude:" + loc.getLatitude() + "," + "Longitude:" + loc.getLongitude());
    		}else {
    			logger.info("[GooglePlayService]:Got empty location");
    		}
    	}
    	return loc;
    }
    
   /**
     * Collects the current operator, cell and location information into a bundle.
     * 
     * @return the cell information bundle
     */
    public final Bundle getCellInfoBundle() {
        final Bundle cellInfoBundle = new Bundle();
        // MCC and MNC come from the snapshot's cellId and psc, and are 0 after a missing or short
        // operator code.
        cellInfoBundle.putString("MCC", String.valueOf(cellState.cellId));
        cellInfoBundle.putString("MNC", String.valueOf(cellState.psc));
        cellInfoBundle.putString("CELL_TYPE", String.valueOf(cellState.operatorName));
        cellInfoBundle.putString("DATA_TYPE", String.valueOf(cellState.operatorCode));
        final ArrayList<Parcelable> nCells = new ArrayList<Parcelable>();
        // JELLY_BEAN_MR1 is API 17, the level the CellInfo classes need.
        if (coarseLocationPermitted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	try {
				if (TaggedLogger.isDebugEnabled()) {
					logger.debug("Current SDK >=17 Android 4.2.2");
				}
				List<CellInfo> cellInfos = null;
				// The list cached by onCellInfoChanged takes precedence, and the telephony manager
				// is queried only while that cache is null. A null result leaves the list empty.
				if (cellState.cellInfos == null) {
					final List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
					cellInfos = allCellInfo;
				} else {
					cellInfos = cellState.cellInfos;
				}
				if (cellInfos != null)
				for (CellInfo cellInfo : cellInfos) {
					final Bundle cellInfoDetail = new Bundle();
					CellSignalStrength cellSignalStrength = null;
					if (cellInfo instanceof CellInfoLte) {
						if (TaggedLogger.isDebugEnabled()) {
						logger.debug("Found LTE cell info");
						}
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
						CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
						int ci = cellIdentity.getCi();
						cellInfoDetail.putString("AREA_CODE", String.valueOf(cellIdentity.getTac()));
						// The 28-bit LTE cell identity splits into a 20-bit eNB id (bits 8 to 27)
						// and an 8-bit cell id (bits 0 to 7). For example, ci 6661 = 26*256 + 5
						// gives eNB 26 and cell 5.
						cellInfoDetail.putString("LTE_ENBID", String.valueOf((ci >> 8) & 1048575));
						cellInfoDetail.putString("CELLID", String.valueOf(ci & 255));
						cellSignalStrength = cellInfoLte.getCellSignalStrength();
						cellInfoDetail.putString("LTE_RSRP", String.valueOf(cellSignalStrength.getDbm()));
						cellInfoDetail.putString("CELL_TYPE", "LTE");
					} else if (cellInfo instanceof CellInfoGsm) {
						CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
						CellIdentityGsm cid = cellInfoGsm.getCellIdentity();

						cellInfoDetail.putString("CELLID", String.valueOf(cid.getCid()));
						cellInfoDetail.putString("AREA_CODE", String.valueOf(cid.getLac()));
						cellInfoDetail.putString("CELL_TYPE", "GSM");
						cellSignalStrength = cellInfoGsm.getCellSignalStrength();
						if (TaggedLogger.isDebugEnabled()) {
							logger.debug("Found GSM cell info.CellSignalStrength:" + cellSignalStrength);
						}
					}
					// Only LTE and GSM cells set a signal strength, so other cell types are left
					// out of the list.
					if (cellSignalStrength != null) {
						// For example, ASU 31 gives 2*31 - 113 = -51 dBm, and ASU 0 gives -113
						// dBm.
						int level = cellSignalStrength.getLevel();
						// Convert the ASU level to dBm
						int dB = (cellInfo instanceof CellInfoLte) ? (cellSignalStrength.getAsuLevel() - 140)
								: (2 * cellSignalStrength.getAsuLevel() - 113);
						cellInfoDetail.putString("SIGNAL_LEVEL", String.valueOf(level));
						cellInfoDetail.putString("SIGNAL_STRENGTH", String.valueOf(dB));
						nCells.add(cellInfoDetail);
					}
				}
			} catch (Exception e) {
				// An exception ends the loop, and cells added before it stay in the list.
				logger.warnWithThrowable("Unable to obtain cell signal information", e);
			}
        }else {
        	logger.warn("Can't get LTE cell information on Android: " + Build.VERSION.SDK_INT + ", mCoarseLocationTracking:" + coarseLocationPermitted);
        }
        // With no usable cell and not on WiFi, one entry is built from the snapshot written by
        // onCellLocationChanged, handleNetworkChangeEvent and onSignalStrengthsChanged.
        if (nCells.size() <= 0 && !"WIFI".equals(cellState.operatorName)) {
        	logger.warn("Can't find any active cellinfo");
        	final Bundle cellInfoDetail = new Bundle();
        	cellInfoDetail.putString("CELL_TYPE", cellState.operatorName);
        	cellInfoDetail.putString("CELLID", String.valueOf(cellState.rssi));
        	cellInfoDetail.putString("AREA_CODE", String.valueOf(cellState.networkType));
        	cellInfoDetail.putString("SIGNAL_STRENGTH", String.valueOf(cellState.lac));
        	nCells.add(cellInfoDetail);
        }
        cellInfoBundle.putSerializable("CELL_LIST", nCells);
        
        // The location comes from the singleton, not from this instance.
        final Location loc = DefaultInstanceHolder.defaultInstance.getLocation();
        if (loc != null) {
        	cellInfoBundle.putString("LATITUDE", String.valueOf(loc.getLatitude()));
            cellInfoBundle.putString("LONGITUDE", String.valueOf(loc.getLongitude()));
        }else {
        	if (TaggedLogger.isWarnEnabled()) {
        	logger.warn("Can't get current location");
        	}
        }
        if (TaggedLogger.isDebugEnabled()) {
        	logger.debug("Current CellInfo:" + cellInfoBundle.toString());
        }
        return cellInfoBundle;
    }
    
    public final LocationConnectionResult getConnectionResult() {
    	return connectionResult;
    }
    
    public final void connectGooglePlay() {
    	if (locationClient != null) {
    		// locationClient.b() runs only when both d() and c() return false.
    		if (!locationClient.d() && !locationClient.c()) {
    			logger.info("[GooglePlayService]:Starting to connect google serivce");
    			locationClient.b();
    			logger.info("[GooglePlayService]:End to connect google service");
    		}
    	}else {
    		logger.warn("[GooglePlayService]:End to connect google service");
    	}
    }
    
    
     /**
     * If the call state changes, we report the new state to the call state handler
     * and log the call event.
     */
	@Override
    public void onCallStateChanged(int state, String msisdn)
    {
		logger.debug("onCallStateChanged:" +state);
        if (callStateHandler != null)
        {
            callStateHandler.reportState(state);
        }
        // Event 3 is logged as true for offhook and ringing and false for idle. Other states log
        // nothing.
        switch (state)
        {
        	case TelephonyManager.CALL_STATE_OFFHOOK:
        	{
        		StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 3, true);
        	}
        		break;
        	case TelephonyManager.CALL_STATE_IDLE:
        	{
				StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 3,
						false);
        	}
        		break;
    		case TelephonyManager.CALL_STATE_RINGING:
    		{
				StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 3,
						true);
    		}
	    		break;
		}
        super.onCallStateChanged(state, msisdn);
    }
    
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo)
    {
    	super.onCellInfoChanged(cellInfo);
    	
    	// Cache the cell information, used by getCellInfoBundle()
    	cellState.cellInfos = cellInfo;
        
        if (TaggedLogger.isDebugEnabled()) {
        	logger.debug("TelephonyStateMonitor::onCellInfoChanged() cellInfoList size: " + (cellInfo == null ? 0 : cellInfo.size()));
        }      
    }
    
    /**
     * If the device's cell location changes, store the cell id, area code and
     * radio type of the new cell.
     */
    @Override
    public void onCellLocationChanged(CellLocation location)
    {
        // A null or unrecognised location overwrites the snapshot with CellLocationInfo's
        // defaults.
        CellLocationInfo info =  cellInfoFromLocation(location);
        cellState.rssi = info.cellId;
        cellState.networkType = info.lac;
        cellState.operatorName = info.radioType;
        
        logger.debug("TelephonyStateMonitor::onCellLocationChanged() location:" + location);
    }
    
    
    /**
     * When the data activity state changes, notify the engine. 
     * 
     * @param direction Direction of the current data activity.
     */
    @Override
    public void onDataActivity(int direction)
    {        
        // An unknown direction keeps the previous state and sends nothing.
        DataActivityState newState = DataActivityState.DAS_UNKNOWN;
        
        // Map event to internal representation
        switch (direction)
        {
            case TelephonyManager.DATA_ACTIVITY_NONE:
            {
                newState = DataActivityState.DAS_NONE;
            }
            break;
            
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
            {
                newState = DataActivityState.DAS_DORMANT;
            }
            break;
            
            case TelephonyManager.DATA_ACTIVITY_IN:
            case TelephonyManager.DATA_ACTIVITY_INOUT:
            case TelephonyManager.DATA_ACTIVITY_OUT:
            {
                newState = DataActivityState.DAS_CONNECTED;
            }
            break;            
            
            default:
                if (TaggedLogger.isWarnEnabled()) {
                    logger.warn("TelephonyStateMonitor::onDataActivity() --> unknown data activity direction ( " + direction +
                            "). Ignoring notification...");
                }
        }
        
        // A direction mapping to the current state is not reported again. Because
        // dataActivityState starts as DAS_UNKNOWN, the first known direction always is.
        if (newState != DataActivityState.DAS_UNKNOWN && newState != dataActivityState)
        {
            dataActivityState = newState;
            if (TaggedLogger.isDebugEnabled())
            {
                logger.debug("TelephonyStateMonitor::onDataActivity() --> new activity " + dataActivityState + " (direction=" + direction + ")");
            }
           	OCEngine.onDataActivityStateChanged(SystemClock.elapsedRealtime(), System.currentTimeMillis(), dataActivityState.getValue());
        }
    }
    
    
    /**
     * Called when the data connection state changes.  Reports the change to the engine
     * and records whether the data connection is disconnected.
     * 
     * @param state enumerated state value to indicate the new data connection state.
     * @param networkType enumerated type of network to indicate the type of network.
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType)
    {
        long timestamp = SystemClock.elapsedRealtime();
    	long c_timestamp = System.currentTimeMillis();
        String networkTypeName = "UNKNOWN";
        // These names are used only for logging. The engine receives the raw state and network
        // type.
        switch (networkType)
        {
        	case TelephonyManager.NETWORK_TYPE_1xRTT:
        		networkTypeName = "NETWORK_TYPE_1xRTT";
				break;
        	case TelephonyManager.NETWORK_TYPE_CDMA:
        		networkTypeName = "NETWORK_TYPE_CDMA";
				break;
        	case TelephonyManager.NETWORK_TYPE_EDGE:
        		networkTypeName = "NETWORK_TYPE_EDGE";
				break;
        	case TelephonyManager.NETWORK_TYPE_EHRPD:
        		networkTypeName = "NETWORK_TYPE_EHRPD";
				break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_0:
        		networkTypeName = "NETWORK_TYPE_EVDO_0";
				break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_A:
        		networkTypeName = "NETWORK_TYPE_EVDO_A";
				break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_B:
        		networkTypeName = "NETWORK_TYPE_EVDO_B";
				break;
        	case TelephonyManager.NETWORK_TYPE_GPRS:
        		networkTypeName = "NETWORK_TYPE_GPRS";
				break;
        	case TelephonyManager.NETWORK_TYPE_HSDPA:
        		networkTypeName = "NETWORK_TYPE_HSDPA";
				break;
        	case TelephonyManager.NETWORK_TYPE_HSPA:
        		networkTypeName = "NETWORK_TYPE_HSPA";
				break;
        	case TelephonyManager.NETWORK_TYPE_HSPAP:
        		networkTypeName = "NETWORK_TYPE_HSPAP";
				break;
        	case TelephonyManager.NETWORK_TYPE_HSUPA:
        		networkTypeName = "NETWORK_TYPE_HSUPA";
				break;
        	case TelephonyManager.NETWORK_TYPE_IDEN:
        		networkTypeName = "NETWORK_TYPE_IDEN";
				break;
        	case TelephonyManager.NETWORK_TYPE_LTE:
        		networkTypeName = "NETWORK_TYPE_LTE";
				break;
        	case TelephonyManager.NETWORK_TYPE_UMTS:
        	    networkTypeName = "NETWORK_TYPE_UMTS";
				break;                                                         
		} 
        String stateName = "UNKNOWN";
        switch (state)
        {
	        case TelephonyManager.DATA_CONNECTING:
	        	stateName = "DATA_CONNECTING";
				break;
	        case TelephonyManager.DATA_CONNECTED:
	        	stateName = "DATA_CONNECTED";
				break;
	        case TelephonyManager.DATA_DISCONNECTED:
	        	stateName = "DATA_DISCONNECTED";
				break;
	        case TelephonyManager.DATA_SUSPENDED:
	        	stateName = "DATA_SUSPENDED";
				break;		                                                        
		}
        if (TaggedLogger.isDebugEnabled()) {
        	logger.debug("TelephonyStateMonitor::onDataConnectionStateChanged() --> state " + state + ":" + stateName + " network type " + 
        			networkType + ":" + networkTypeName );
        }
        // The engine is told before dataDisconnected changes, so isDormant read during this call
        // still gives the previous value.
        OCEngine.onDataConnectionStateChanged(timestamp, c_timestamp, state, networkType);
        // Depending on the data connection state, we set our flag indicating we have a good 
        // connection or not.
        switch (state)
        {
	        // Only DISCONNECTED sets the flag. States not listed leave it unchanged.
	        case TelephonyManager.DATA_DISCONNECTED:
	        {
	            dataDisconnected = true;
	        }
	        break;                                                
	        
	        case TelephonyManager.DATA_CONNECTING:
	        {
	            dataDisconnected = false;
	        }
	        break;
	        
	        case TelephonyManager.DATA_CONNECTED:
	        {
	            dataDisconnected = false;

                // Check if the existing duration have been updated
                dormancyTimeoutMs = TransportSettings.getDormancyTimeoutMs();
	        }
	        break;
	        
	        case TelephonyManager.DATA_SUSPENDED:
	        {
	            dataDisconnected = false;
	        }
	        break;
        }        
        if (TaggedLogger.isDebugEnabled()) {
        	logger.debug("TelephonyStateMonitor::onDataConnectionStateChanged() <-- state " + state + ":" + stateName + " network type " + 
        			networkType + ":" + networkTypeName );
        }
    } 
    
    
    /**
     * Called by the platform to notify the listener of changed service state information.
     * 
     * @param serviceState Current service state.
     * @see android.telephony.ServiceState
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState)
    {
    	if (TaggedLogger.isDebugEnabled()) {
    		logger.debug("TelephonyStateMonitor::onServiceStateChanged() state=" + serviceState);
    	}

        // Map state to the internal enumerated type; in service is not reported
        int newState = -1;
        
        // PhoneState ordinals are sent, so reordering that enum changes the values the engine
        // receives.
        switch (serviceState.getState())
        {
            case ServiceState.STATE_EMERGENCY_ONLY:
                newState = PhoneState.STATE_EMERGENCY_ONLY.ordinal();
                break;
                
            case ServiceState.STATE_OUT_OF_SERVICE:
                newState = PhoneState.STATE_OUT_OF_SERVICE.ordinal();
                break;
                
            case ServiceState.STATE_POWER_OFF:
                newState = PhoneState.STATE_POWER_OFF.ordinal();
                break;
        }
        
        if (newState != -1)
        {
           	OCEngine.onServiceStateChanged(SystemClock.elapsedRealtime(), System.currentTimeMillis(), newState);
        }   
    }
    
    
    /**
     * Handle a change to the given signal strength and cache it in dBm.
     * 
     * @param signalStrength the new signal strength information.
     */   
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);
        
        // Cache the signal strength
        int strength = 0;
        // The GSM path keeps the raw ASU value, with unknown (99) taken as 0. The other path
        // converts EVDO dBm, or CDMA dBm when
        // EVDO is not negative, to ASU. For example, -85 dBm gives round(28/2) = 14, stored as
        // 14*2 - 113 = -85 dBm. -86 dBm gives 13.5, which rounds to 14 and is also stored as -85
        // dBm.
        if (signalStrength.isGsm())
        {
            strength = signalStrength.getGsmSignalStrength();
            if (strength == 99)
            {
                strength = 0;
            }
        }
        else
        {
            int signalDbm = -1;
            // Readings of 0 or above are treated as absent.
            if (signalStrength.getEvdoDbm() < 0)
            {
                signalDbm = signalStrength.getEvdoDbm();
            }
            else if (signalStrength.getCdmaDbm() < 0)
            {
                signalDbm = signalStrength.getCdmaDbm();
            }
            if (signalDbm < 0)
            {
                strength = Math.round((signalDbm + 113.0F) / 2.0F);
            }
        }
        // With no negative reading, strength stays 0 and -113 dBm is stored. getCellInfoBundle
        // reports this as SIGNAL_STRENGTH in its fallback entry.
        cellState.lac = strength * 2 - 113;

        logger.debug("TelephonyStateMonitor::onSignalStrengthsChanged() mStrength: " + strength + ", signalStrength: " + signalStrength);
    }
}
