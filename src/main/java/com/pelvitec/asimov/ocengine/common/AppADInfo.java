/*
 * Accumulates per-application ad statistics and carries them between processes as a Parcelable.
 * Callers build an instance with create or the constructor, then feed it through addRule and
 * addBlockedRule. Each call bumps running totals and a per-rule occurrence count held in one of
 * two maps. writeToParcel emits the scalar fields in a fixed order followed by a Bundle holding
 * both maps, and the Parcel constructor reads them back in that same order, so the two must change
 * together. setBlockedCount can later overwrite the total that addBlockedRule built up.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: AppADInfo
 * @Description: 应用广告信息
 * 
 */
public class AppADInfo implements Parcelable {

	/** 应用名 */
	private String appName = null;
	/** 应用标识 */
	private String appId = null;
	/** 被屏蔽广告个数 */
	private int blockedCount = 0;
	/** 跟踪广告个数 */
	private int adCount = 0;
	/** 跟踪广告流量 */
	private long adBytes = 0;
	/** 应用总流量 */
	private long appTotalBytes = 0;
	/** 跟踪广告规则与广告数量对应map */
	private HashMap<String, Integer> ruleMap = new HashMap<String, Integer>();
	/** 被屏蔽广告规则对应map */
	private HashMap<String, Integer> blockedRuleMap = new HashMap<String, Integer>();

	/**
	 * Unlike the plain constructor, which zeroes appTotalBytes, this sets it at once; counters and
	 * maps still start empty.
	 */
	public static AppADInfo create(String name, String identity, long appTotalBytes) {
		AppADInfo info = new AppADInfo(name, identity);
		info.setAppTotalBytes(appTotalBytes);
		return info;
	}

	public AppADInfo(String appName, String appId) {
		super();
		this.appName = appName;
		this.appId = appId;
		this.blockedCount = 0;
		this.adCount = 0;
		this.adBytes = 0;
		this.appTotalBytes = 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The maps come back from the
	 * Bundle under the keys "ruleMap" and "blockedRuleMap", so renaming a key on only one side
	 * leaves the field null after unparceling.
	 */
	AppADInfo(Parcel source) {
		this.appName = source.readString();
		this.appId = source.readString();
		this.blockedCount = source.readInt();
		this.adCount = source.readInt();
		this.adBytes = source.readLong();
		this.appTotalBytes = source.readLong();
		
		Bundle data = source.readBundle();
		this.ruleMap = (HashMap<String, Integer>) data.getSerializable("ruleMap");
		this.blockedRuleMap = (HashMap<String, Integer>) data.getSerializable("blockedRuleMap");
	}

	public final void setAppTotalBytes(long appTotalBytes) {
		this.appTotalBytes = appTotalBytes;
	}

	/**
	 * Adds ocurs to the overall blocked total and to this rule's map entry, creating the map if
	 * unparceling left it null. Example: calls with rule "x" and ocurs 3, then ocurs 2, leave
	 * blockedCount 5 and blockedRuleMap {x=5}.
	 */
	public final void addBlockedRule(String blockedRule, int ocurs) {
		blockedCount += ocurs;

		int blockedNumber = 0;

		if (blockedRuleMap != null) {
			if (blockedRuleMap.containsKey(blockedRule)) {
				blockedNumber += blockedRuleMap.get(blockedRule);
			}
		} else {
			blockedRuleMap = new HashMap<String, Integer>();
		}

		blockedRuleMap.put(blockedRule, blockedNumber + ocurs);
	}

	/**
	 * Same merge as addBlockedRule but for tracked ads, and it also adds bytes to adBytes; bytes
	 * are kept only as a total, not per rule.
	 */
	public final void addRule(String rule, int ocurs, long bytes) {
		adBytes += bytes;
		adCount += ocurs;

		int ruleNumber = 0;

		if (ruleMap != null) {
			if (ruleMap.containsKey(rule)) {
				ruleNumber += ruleMap.get(rule);
			}
		} else
			ruleMap = new HashMap<String, Integer>();

		ruleMap.put(rule, ruleNumber + ocurs);

	}

	/********************** get **************************/
	public final String getAppName() {
		return appName;
	}

	public final int getBlockedCount() {
		return blockedCount;
	}

	public final int getAdCount() {
		return adCount;
	}

	public final long getAdBytes() {
		return adBytes;
	}

	public final long getAppTotalBytes() {
		return appTotalBytes;
	}

	public final Map<String, Integer> getRuleMap() {
		return ruleMap;
	}

	public final Map<String, Integer> getBlockedRuleMap() {
		return blockedRuleMap;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("APP name: ").append(appName).append(",");
		sb.append("ID: ").append(appId).append(",");
		sb.append("blocked count: ").append(blockedCount).append(",");
		sb.append("ad count: ").append(adCount).append(",");
		sb.append("ADbytes: ").append(adBytes).append(",");
		sb.append("APP all bytes: ").append(appTotalBytes).append(",");
		sb.append("rule map size: ").append(ruleMap.size());
		sb.append("blocked rule map size: ").append(blockedRuleMap.size());
		return sb.toString();
	}

	/**
	 * The Parcelable framework looks up this static field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<AppADInfo> CREATOR = new AppADInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(appId);
		dest.writeInt(blockedCount);
		dest.writeInt(adCount);
		dest.writeLong(adBytes);
		dest.writeLong(appTotalBytes);
		
		Bundle data = new Bundle();
		data.putSerializable("ruleMap", ruleMap);
		data.putSerializable("blockedRuleMap", blockedRuleMap);
		
		dest.writeBundle(data);
	}

	/**
	 * Replaces the blocked count, e.g. with the session count reported by the service.
	 */
	public final void setBlockedCount(int blockedCount) {
		this.blockedCount = blockedCount;
	}
}
