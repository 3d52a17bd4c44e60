package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.security.KeyChain;

import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.qoe.QoeStore;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSaved;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.SuspiciousActInfo;
import com.pelvitec.asimov.ocengine.common.TestCallback;
import com.pelvitec.asimov.ocengine.common.TestClass;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.datacontrol.DataControl;
import com.pelvitec.asimov.ocengine.datacontrol.DataControlMonitor;
import com.pelvitec.asimov.ocengine.notification.OCNotificationManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppMgr;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.BlockRecord;
import com.pelvitec.db.TrafficReportStore;
import com.pelvitec.oc.R;
import com.pelvitec.util.LocationConnectionResult;
import com.pelvitec.util.TelephonyStateMonitor;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server side of IOCEngineService returned by OCVPNService for com.pelvitec.asimov.service.BIND.
 * Every call hands on to the engine-side object that does its work.
 */
final class EngineBridge extends IOCVPNStub {

	static final TaggedLogger log = TaggedLogger.getInstance(EngineBridge.class);

	final OCVPNService service;

	/** Test state handed out by getTestClass and reported to registered callbacks. */
	private final TestClass testClass = new TestClass();
	private TestCallback testCallback;

	EngineBridge(OCVPNService vpnService) {
		this.service = vpnService;
	}

	private static List<String> asList(String[] values) {
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	// ---- strings, test callback ----

	@Override
	public List<String> queryStrings(int count, int type) throws RemoteException {
		// type 0: apps with optimization config, 1: apps with SSL config, else bypassed apps.
		List<String> list = asList(type == 0 ? OCEngine.getConfigOptApp()
				: type == 1 ? OCEngine.getConfigSSLApp() : OCEngine.getAllBypassApp());
		return (count > 0 && list.size() > count) ? new ArrayList<String>(list.subList(0, count)) : list;
	}

	@Override
	public TestClass getTestClass(int criteria) throws RemoteException {
		synchronized (testClass) {
			testClass.code = criteria;
			return testClass;
		}
	}

	@Override
	public void registerCallback(int connectionId, TestClass criteria, TestCallback callback) throws RemoteException {
		synchronized (testClass) {
			if (criteria != null) {
				testClass.state = criteria.state;
				testClass.flag = criteria.flag;
				testClass.value = criteria.value;
				testClass.message = criteria.message;
			}
			testClass.code = connectionId;
			testCallback = callback;
		}
		if (callback != null) {
			callback.reportCode(connectionId);
		}
	}

	// ---- data control ----

	@Override
	public int getLowThreshold() throws RemoteException {
		return DataControl.getInstance().getLowThreshold();
	}

	@Override
	public int getHighThreshold() throws RemoteException {
		return DataControl.getInstance().getHighThreshold();
	}

	@Override
	public long getMonthlyLimit() throws RemoteException {
		return DataControl.getInstance().getMonthlyLimit();
	}

	@Override
	public void setMonthlyLimit(long timeout) throws RemoteException {
		DataControl.getInstance().setMonthlyLimit(timeout);
	}

	@Override
	public void setPlanUsedOffset(long interval) throws RemoteException {
		DataControlMonitor.getInstance().setPlanOffset(interval);
	}

	@Override
	public void setBillingDate(int priority) throws RemoteException {
		DataControl.getInstance().setBillingDate(priority);
	}

	@Override
	public void setHighThreshold(int rate) throws RemoteException {
		DataControl.getInstance().setHighThreshold(rate);
	}

	@Override
	public void setLowThreshold(int count) throws RemoteException {
		DataControl.getInstance().setLowThreshold(count);
	}

	@Override
	public void applyLimit(int limit) throws RemoteException {
		// SetDataPlanPref sends megabytes (1000 MB shown as 1 GB); the plan is kept in bytes.
		DataControl.getInstance().setMonthlyLimit(limit * 1000L * 1000L);
	}

	@Override
	public void setBillingDay(int period) throws RemoteException {
		DataControl.getInstance().setBillingDate(period);
	}

	@Override
	public void setPlanOffset(long delayMs) throws RemoteException {
		DataControlMonitor.getInstance().setPlanOffset(delayMs);
	}

	@Override
	public int getAdBlockMode() throws RemoteException {
		// VpnUtils.getAdBlockMode: the ad-block mode that setMode stored.
		return OCVPNService.getAdMode();
	}

	@Override
	public long getTodayUsed() throws RemoteException {
		return DataControlMonitor.getInstance().getTodayUsed();
	}

	@Override
	public long getDailyLimit() throws RemoteException {
		return DataControlMonitor.getInstance().getDailyLimit();
	}

	@Override
	public void setCondition(DataCondition condition, boolean active) throws RemoteException {
		DataControl.getInstance().setWarnOption(condition, active);
	}

	@Override
	public boolean checkCondition(DataCondition condition) throws RemoteException {
		return DataControl.isWarnOptionEnabled(condition);
	}

	@Override
	public void setCategoryLimit(DataCategory category, int limit) throws RemoteException {
		DataControlMonitor.getInstance().setCategoryConditions(category, limit);
	}

	@Override
	public int getCategoryConditionMask(DataCategory category) throws RemoteException {
		return DataControlMonitor.getInstance().getCategoryConditionMask(category);
	}

	@Override
	public List<CategoryTrafficInfo> getCategoryTraffic(int dataType) throws RemoteException {
		return DataControlMonitor.getInstance().queryCategoryTraffic(dataType);
	}

	@Override
	public List<DataCategory> getCategories() throws RemoteException {
		return DataControlMonitor.getInstance().getBlockedCategories();
	}

	@Override
	public List<DataCondition> getConditions() throws RemoteException {
		return DataControlMonitor.getInstance().getActiveConditions();
	}

	@Override
	public void startPause(int limit) throws RemoteException {
		DataControlMonitor.getInstance().startPause(limit);
	}

	@Override
	public void cancelPause() throws RemoteException {
		DataControlMonitor.getInstance().cancelPause();
	}

	@Override
	public int getRemainingPauseMinutes() throws RemoteException {
		return DataControlMonitor.getInstance().getRemainingMinutes();
	}

	@Override
	public void restoreRestrictions() throws RemoteException {
		// The user turned mobile data on while all data was blocked: limits go back into force.
		DataControlMonitor.getInstance().cancelPause();
		DataBlocker.getInstance().setBlockAll(DataControlMonitor.getInstance().isDataBlocked());
	}

	@Override
	public boolean isMobileDataOnWhenAllBlockEnabled() throws RemoteException {
		return DataControlMonitor.getInstance().isDataBlocked() && !DataBlocker.getInstance().isBlockAll();
	}

	@Override
	public boolean isBackgroundDataRestricted() throws RemoteException {
		return OCDataRestrictDetector.getInstance().isBackgroundRestricted();
	}

	// ---- VPN, optimization, options ----

	@Override
	public void setMode(int mode) throws RemoteException {
		// The ad-block switch (AdActivity, ProtectFragment): 1 blocks ads, 0 only marks them.
		OCVPNService.setAdMode(mode);
		OCEngine.changeADBlockMode(mode);
	}

	@Override
	public int openVpnTunnel() throws RemoteException {
		// Called once the user granted the VPN permission: open the tunnel now.
		service.postOpenVpnTun(0, false);
		return OptimizationConditionControl.getInstance().getOptimizationState();
	}

	@Override
	public int getOptimizationState() throws RemoteException {
		return OptimizationConditionControl.getInstance().getOptimizationState();
	}

	@Override
	public boolean setOptimizationPeriod(int startHour, int startMinute, int endHour, int endMinute) throws RemoteException {
		OptimizationConditionControl.saveOptTime(startHour, startMinute, endHour, endMinute);
		return OptimizationConditionControl.getInstance().isOptimizationActive();
	}

	@Override
	public void setOptimizationBatteryLevel(int max) throws RemoteException {
		OptimizationConditionControl.saveBatteryLevel(max);
	}

	@Override
	public boolean isSslInterceptEnabled() throws RemoteException {
		return OCVPNService.isServerSslEnabled();
	}

	@Override
	public void setSslInterceptEnabled(boolean flag) throws RemoteException {
		OCVPNService.setServerSsl(flag);
	}

	@Override
	public boolean isProfilingEnabled() throws RemoteException {
		return OCVPNService.isAppProfileEnabled();
	}

	@Override
	public void setProfilingEnabled(boolean enabled) throws RemoteException {
		OCVPNService.setAppProfile(enabled);
	}

	@Override
	public void setSafeBrowsingEnabled(boolean debug) throws RemoteException {
		OCVPNService.setSafeBrowser(debug);
		OCVPNService.setNewSafeBrowser(debug);
	}

	@Override
	public boolean isSafeBrowsingEnabled() throws RemoteException {
		return OCVPNService.isSafeBrowserEnabled();
	}

	@Override
	public boolean isNewSafeBrowserEnabled() throws RemoteException {
		return OCVPNService.isNewSafeBrowserEnabled();
	}

	@Override
	public void setNewSafeBrowser(boolean enabled) throws RemoteException {
		OCVPNService.setNewSafeBrowser(enabled);
	}

	@Override
	public void setSafeBrowser(boolean verbose) throws RemoteException {
		OCVPNService.setSafeBrowser(verbose);
	}

	@Override
	public void setBlockAllCookies(boolean enabled) throws RemoteException {
		OCVPNService.setBlockAllCookie(enabled);
	}

	@Override
	public boolean isBlockAllCookiesEnabled() throws RemoteException {
		return OCVPNService.isBlockAllCookieEnabled();
	}

	@Override
	public void setRootCaStatus(boolean secure) throws RemoteException {
		OCVPNService.setOcRootCaStatus(secure);
	}

	@Override
	public void setShowNotifications(boolean strict) throws RemoteException {
		OCNotificationManager.getInstance().setShowNotificationEnable(strict);
	}

	@Override
	public Map getDeviceInfo() throws RemoteException {
		return service.collectDeviceInfo();
	}

	@Override
	public Intent getCaInstallIntent() throws RemoteException {
		// InstallCertificate starts this for result: the system installer of the app's root CA.
		X509Certificate ca = CertificateUtils.getCaCertificate();
		if (ca == null) {
			return null;
		}
		Intent intent = KeyChain.createInstallIntent();
		try {
			intent.putExtra(KeyChain.EXTRA_CERTIFICATE, ca.getEncoded());
		} catch (CertificateEncodingException e) {
			return null;
		}
		intent.putExtra(KeyChain.EXTRA_NAME, service.getString(R.string.app_name));
		return intent;
	}

	@Override
	public void requestUpdate() throws RemoteException {
		OCNotificationManager.getInstance().handle();
	}

	@Override
	public void closeVpnTunnel() throws RemoteException {
		service.postCloseVpnTun(1, false);
	}

	// ---- SSL pinning, bypass and domains ----

	@Override
	public int addBypassApp(String packageName) throws RemoteException {
		// Pinning switched off for the app: its traffic bypasses the engine.
		return OCEngine.addBypassApp(packageName);
	}

	@Override
	public int removeBypassApp(String host) throws RemoteException {
		return OCEngine.removeBypassApp(host);
	}

	@Override
	public String[] getOptimizedApps() throws RemoteException {
		return OCEngine.getConfigOptApp();
	}

	@Override
	public String[] getBypassApps() throws RemoteException {
		return OCEngine.getAllBypassApp();
	}

	@Override
	public List<AppOptInfo> getOptInfos() throws RemoteException {
		List<String> ssl = asList(OCEngine.getConfigSSLApp());
		List<String> bypass = asList(OCEngine.getAllBypassApp());
		List<String> intercept = new ArrayList<String>();
		for (App app : AppMgr.getInstance(TYPE.SSL_intercept).getApps()) {
			intercept.add(app.getName());
		}
		List<AppOptInfo> result = new ArrayList<AppOptInfo>();
		for (String pkg : asList(OCEngine.getConfigOptApp())) {
			int flags = (ssl.contains(pkg) ? AppOptInfo.FLAG_SSL_PINNING : 0)
					| (bypass.contains(pkg) ? AppOptInfo.FLAG_SSL_PINNING_DISABLED : 0)
					| (intercept.contains(pkg) ? AppOptInfo.FLAG_SSL_INTERCEPT : 0);
			Parcel p = Parcel.obtain();
			p.writeString(pkg);
			p.writeInt(flags);
			p.setDataPosition(0);
			result.add(AppOptInfo.CREATOR.createFromParcel(p));
			p.recycle();
		}
		return result;
	}

	@Override
	public DomainSSLInfo[] getSslInfo() throws RemoteException {
		return OCEngine.getDomainSSLInfo();
	}

	@Override
	public void setDomainSslMode(String key, int value) throws RemoteException {
		OCEngine.setDomainSSLInfo(key, value);
	}

	@Override
	public void setSuspiciousPolicy(String key, int value) throws RemoteException {
		OCEngine.setPolicy4Suspicious(key, value);
	}

	@Override
	public String[] getDomainsByPolicy(int type) throws RemoteException {
		return OCEngine.getSuspiciousByPolicy(type);
	}

	// ---- profiling / privacy ----

	@Override
	public List<App> getAppsByType(TYPE type) throws RemoteException {
		return AppMgr.getInstance(type).getApps();
	}

	@Override
	public void setAppForType(TYPE type, App app) throws RemoteException {
		AppMgr.getInstance(type).setApp(app);
	}

	@Override
	public void decideNewItem(TYPE typeOptions, int param1, int param2, boolean dns, boolean sni) throws RemoteException {
		AppMgr.getInstance(typeOptions).newItemDecided(param1, param2, dns, sni);
	}

	@Override
	public NewItem takeNewItem(TYPE type, int count) throws RemoteException {
		return AppMgr.getInstance(type).removeNewItem(count);
	}

	@Override
	public void addAppListener(TYPE type, AppListener listener) throws RemoteException {
		AppMgr.getInstance(type).setAppListener(listener);
	}

	@Override
	public void resetApps(TYPE type) throws RemoteException {
		AppMgr.getInstance(type).resetApps();
	}

	// ---- ads ----

	@Override
	public List<AdCfg> getAdConfigs() throws RemoteException {
		AdCfg[] ads = OCEngine.getAds();
		return ads == null ? new ArrayList<AdCfg>() : new ArrayList<AdCfg>(Arrays.asList(ads));
	}

	@Override
	public void setAdConfig(AdCfg config) throws RemoteException {
		OCEngine.setAd(config);
	}

	@Override
	public AdCfg getAdConfig(String type) throws RemoteException {
		return OCEngine.getAd(type);
	}

	@Override
	public void resetAds() throws RemoteException {
		OCEngine.resetAds();
	}

	@Override
	public List<AppADInfo> queryAdInfo(long startTime, long endTime) throws RemoteException {
		return TrafficReportStore.getInstance().queryAppsADInfo(startTime, endTime);
	}

	@Override
	public Map queryAdBlockedCounts(long start, long end) throws RemoteException {
		// Values travel as strings; the client parses them back to numbers.
		Map<String, String> counts = new HashMap<String, String>();
		for (AppADInfo info : TrafficReportStore.getInstance().queryAppsADInfo(start, end)) {
			counts.put(info.getAppName(), String.valueOf(info.getBlockedCount()));
		}
		return counts;
	}

	// ---- statistics ----

	@Override
	public void resetStats() throws RemoteException {
		TrafficReportStore.getInstance().resetStatistics();
	}

	@Override
	public List<AppTimeSaved> queryTimeSaved(long startTime, long endTime) throws RemoteException {
		return TrafficReportStore.getInstance().getOptimization(startTime, endTime);
	}

	@Override
	public List<AppTimeSavedDetail> queryTimeSavedHourly(long startTime, long endTime, String packge) throws RemoteException {
		return TrafficReportStore.getInstance().fillListWithEmptyHour(startTime, endTime, packge);
	}

	@Override
	public List<AppTimeSavedDetail> queryTimeSavedDaily(long startTime, long endTime, String packageName) throws RemoteException {
		return TrafficReportStore.getInstance().getOptimizationDaily(startTime, endTime, packageName);
	}

	@Override
	public List<AppCookieBlockedInfo> queryCookieBlocked(long startTime, long endTime) throws RemoteException {
		List<String> allowed = asList(OCEngine.getSuspiciousByPolicy(CookieBlockedInfo.OC_SUSPICIOUS_POLICY_UNBLOCK));
		Map<String, AppCookieBlockedInfo> apps = new LinkedHashMap<String, AppCookieBlockedInfo>();
		for (BlockRecord record : TrafficReportStore.getInstance().getAppCookieBlockedRecords(startTime, endTime)) {
			AppCookieBlockedInfo info = apps.get(record.appName);
			if (info == null) {
				info = new AppCookieBlockedInfo(record.appName);
				apps.put(record.appName, info);
			}
			info.getCookieBlockedInfo().add(new CookieBlockedInfo(record.domain, record.count,
					allowed.contains(record.domain) ? CookieBlockedInfo.OC_SUSPICIOUS_POLICY_UNBLOCK
							: CookieBlockedInfo.OC_SUSPICIOUS_POLICY_BLOCK));
			info.incrementTotalBlockCount(record.count);
		}
		return new ArrayList<AppCookieBlockedInfo>(apps.values());
	}

	@Override
	public List<BlockDataInfo> queryCookieBlockedCounts(long startTime, long endTime, int dataType) throws RemoteException {
		return TrafficReportStore.getInstance().getAppCookieBlockedCount(startTime, endTime, dataType);
	}

	@Override
	public List<BlockDataInfo> queryBlockedData(long startTime, int dataType) throws RemoteException {
		return TrafficReportStore.getInstance().getAppBlockedData(startTime, dataType);
	}

	@Override
	public List<SuspiciousActInfo> getSuspiciousActivities() throws RemoteException {
		return TrafficReportStore.getInstance().getSuspiciousActivities();
	}

	@Override
	public List<String> getBlockedApps() throws RemoteException {
		return TrafficReportStore.getInstance().getBlockedApps();
	}

	@Override
	public List<AppHostProfileInfo> getHostProfiles(int app) throws RemoteException {
		return TrafficReportStore.getInstance().getAppTrafficProfile(app);
	}

	@Override
	public List<AppProfileInfo> getAppProfiles() throws RemoteException {
		return TrafficReportStore.getInstance().getProfileChanges();
	}

	@Override
	public void reportAppEvent(String key, String value) throws RemoteException {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("app event " + key + ": " + value);
		}
	}

	// ---- QoE, location ----

	@Override
	public List<HexagonQoeSummary> queryQoeSummary(int qoeType, int startedBy) throws RemoteException {
		return QoeStore.getSummaries(qoeType, startedBy);
	}

	@Override
	public Location getLastLocation() throws RemoteException {
		return TelephonyStateMonitor.getInstance().getLocation();
	}

	@Override
	public LocationConnectionResult getLocationResult() throws RemoteException {
		return TelephonyStateMonitor.getInstance().getConnectionResult();
	}

	@Override
	public Bundle getCellInfoBundle() throws RemoteException {
		return TelephonyStateMonitor.getInstance().getCellInfoBundle();
	}

	@Override
	public void connectGooglePlay() throws RemoteException {
		TelephonyStateMonitor.getInstance().connectGooglePlay();
	}
}
