/*
 * Declares the remote-call surface of the OC engine service as a Binder interface. Because it
 * extends IInterface, an implementation can be handed across processes, and every method declares
 * RemoteException, which callers must handle when the call across the process boundary fails. The
 * methods form setter and query groups for cookie and ad blocking, bypass and optimized app lists,
 * data limits and billing, VPN tunnel and pause control, safe browsing and SSL settings,
 * TYPE-scoped app profiling, and time-ranged statistics. No call order is declared here.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.pelvitec.asimov.ocengine.ad.AdCfg;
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
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppListener;
import com.pelvitec.asimov.ocengine.profilingNprivacy.NewItem;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.util.LocationConnectionResult;

import java.util.List;
import java.util.Map;

public interface IOCEngineService extends IInterface {
	/**
	 * Boolean queries and their setters are spread through the interface rather than kept in
	 * pairs, as with this one and setBlockAllCookies, so a new flag needs both declarations added.
	 */
	boolean isBlockAllCookiesEnabled() throws RemoteException;
	void resetAds() throws RemoteException;
	String[] getBypassApps() throws RemoteException;
	int getHighThreshold() throws RemoteException;
	/**
	 * startPause takes an int limit, while cancelPause and getRemainingPauseMinutes are declared
	 * further down; together they make up the pause controls.
	 */
	void startPause(int limit) throws RemoteException;
	void applyLimit(int limit) throws RemoteException;
	void setSafeBrowser(boolean verbose) throws RemoteException;
	void setSafeBrowsingEnabled(boolean debug) throws RemoteException;
	void setMode(int mode) throws RemoteException;
	void setDomainSslMode(String key, int value) throws RemoteException;
	void setSuspiciousPolicy(String key, int value) throws RemoteException;
	int getOptimizationState() throws RemoteException;
	/**
	 * Declared with a raw Map, so keys and values reach the caller as untyped Objects and each
	 * entry must be cast.
	 */
	Map getDeviceInfo() throws RemoteException;
	int getLowThreshold() throws RemoteException;
	int getAdBlockMode() throws RemoteException;
	void resetStats() throws RemoteException;
	/**
	 * addBypassApp and removeBypassApp both return an int, unlike most setters here, and
	 * getBypassApps reads the list back as a String array.
	 */
	int removeBypassApp(String host) throws RemoteException;
	String[] getOptimizedApps() throws RemoteException;
	String[] getDomainsByPolicy(int type) throws RemoteException;
	/**
	 * setMonthlyLimit takes a long, matching the long from getMonthlyLimit, while setBillingDay
	 * and setBillingDate each take a single int.
	 */
	void setMonthlyLimit(long timeout) throws RemoteException;
	void setPlanUsedOffset(long interval) throws RemoteException;
	void setBillingDay(int period) throws RemoteException;
	void setPlanOffset(long delayMs) throws RemoteException;
	/**
	 * decideNewItem, takeNewItem, setAppForType, resetApps, addAppListener and getAppsByType all
	 * take a TYPE argument, so each call addresses one TYPE value.
	 */
	void decideNewItem(TYPE typeOptions, int param1, int param2, boolean dns, boolean sni) throws RemoteException;
	void setBillingDate(int priority) throws RemoteException;
	void setAppForType(TYPE type, App app) throws RemoteException;
	void resetApps(TYPE type) throws RemoteException;
	void addAppListener(TYPE type, AppListener listener) throws RemoteException;
	void setHighThreshold(int rate) throws RemoteException;
	void setOptimizationBatteryLevel(int max) throws RemoteException;
	void setLowThreshold(int count) throws RemoteException;
	void setSslInterceptEnabled(boolean flag) throws RemoteException;
	void setAdConfig(AdCfg config) throws RemoteException;
	/**
	 * The TestClass passed here is the same type that getTestClass(int) returns further down.
	 */
	void registerCallback(int connectionId, TestClass criteria, TestCallback callback) throws RemoteException;
	/**
	 * Categories and conditions are passed as DataCategory and DataCondition objects, and
	 * getCategories and getConditions list them.
	 */
	int getCategoryConditionMask(DataCategory category) throws RemoteException;
	void setCategoryLimit(DataCategory category, int limit) throws RemoteException;
	void setCondition(DataCondition condition, boolean active) throws RemoteException;
	boolean checkCondition(DataCondition condition) throws RemoteException;
	void requestUpdate() throws RemoteException;
	void setShowNotifications(boolean strict) throws RemoteException;
	void setRootCaStatus(boolean secure) throws RemoteException;
	void reportAppEvent(String key, String value) throws RemoteException;
	void setNewSafeBrowser(boolean enabled) throws RemoteException;		
	void setProfilingEnabled(boolean enabled) throws RemoteException;
			
	int getRemainingPauseMinutes() throws RemoteException;
	
	boolean isNewSafeBrowserEnabled() throws RemoteException;
	boolean isMobileDataOnWhenAllBlockEnabled() throws RemoteException;
	void restoreRestrictions() throws RemoteException;
	/**
	 * openVpnTunnel returns an int while closeVpnTunnel returns nothing, so only opening reports a
	 * result to the caller.
	 */
	int openVpnTunnel() throws RemoteException;
	boolean isSafeBrowsingEnabled() throws RemoteException;
	int addBypassApp(String packageName) throws RemoteException;
	boolean isSslInterceptEnabled() throws RemoteException;
	boolean isProfilingEnabled() throws RemoteException;
	void cancelPause() throws RemoteException;
	void closeVpnTunnel() throws RemoteException;
	boolean isBackgroundDataRestricted() throws RemoteException;
	/**
	 * Intent, Bundle and Location are framework Parcelable types, which Binder can carry across
	 * processes.
	 */
	Intent getCaInstallIntent() throws RemoteException;
	Bundle getCellInfoBundle() throws RemoteException;
	long getMonthlyLimit() throws RemoteException;
	long getDailyLimit() throws RemoteException;
	List<String> getBlockedApps() throws RemoteException;
	List<DataCategory> getCategories() throws RemoteException;
	List<DataCondition> getConditions() throws RemoteException;
	
	DomainSSLInfo[] getSslInfo() throws RemoteException;
	List<SuspiciousActInfo> getSuspiciousActivities() throws RemoteException;
	List<AppProfileInfo> getAppProfiles() throws RemoteException;
	List<AppHostProfileInfo> getHostProfiles(int app) throws RemoteException;
	
	Location getLastLocation() throws RemoteException;
	LocationConnectionResult getLocationResult() throws RemoteException;
	
	void connectGooglePlay() throws RemoteException;
	
	/**
	 * Most query methods below take a start and an end timestamp as longs; queryBlockedData takes
	 * only a start, and queryQoeSummary and getCategoryTraffic take no time range.
	 */
	List<BlockDataInfo> queryBlockedData(long startTime, int dataType) throws RemoteException;
	
	List<AppTimeSaved> queryTimeSaved(long startTime,long endTime) throws RemoteException;
	
	List<BlockDataInfo> queryCookieBlockedCounts(long startTime, long endTime,int dataType) throws RemoteException;
		
	/**
	 * The hourly and daily variants share one signature, so only the method chosen selects the
	 * bucket size.
	 */
	List<AppTimeSavedDetail> queryTimeSavedHourly(long startTime, long endTime, String packge) throws RemoteException;
	
	List<AppTimeSavedDetail> queryTimeSavedDaily(long startTime, long endTime, String packageName) throws RemoteException;
	List<AppCookieBlockedInfo> queryCookieBlocked(long startTime, long endTime) throws RemoteException;
	/**
	 * Same raw Map return as getDeviceInfo; entry types are left to the caller.
	 */
	Map queryAdBlockedCounts(long start, long end) throws RemoteException;
	List<HexagonQoeSummary> queryQoeSummary(int qoeType, int startedBy) throws RemoteException;
		
	List<CategoryTrafficInfo> getCategoryTraffic(int dataType) throws RemoteException;	
		
	List<AppADInfo> queryAdInfo(long startTime, long endTime) throws RemoteException;
		
	List<String> queryStrings(int count, int type)      throws RemoteException;
	
	NewItem takeNewItem(TYPE type, int count) throws RemoteException;
	
	List<App> getAppsByType(TYPE type) throws RemoteException;
	
	AdCfg getAdConfig(String type) throws RemoteException;
	List<AdCfg> getAdConfigs() throws RemoteException;
	TestClass getTestClass(int criteria) throws RemoteException;
	
	void setBlockAllCookies(boolean enabled) throws RemoteException;
	
	List<AppOptInfo> getOptInfos()throws RemoteException;
	
	long getTodayUsed() throws RemoteException;
	/**
	 * Unlike the other setters, it returns a boolean, which the caller should check.
	 */
	boolean setOptimizationPeriod(int startHour, int startMinute, int endHour, int endMinute) throws RemoteException;
}
