/*
 * Singleton that serialises access to one writable SQLite statistics database. Writes go through
 * EventStore under the write lock, and reads go through TrafficDbQueries under the read lock.
 * Time-saved reports are built in hourly slots. updateHourlyReports stores missing hourly and
 * category reports. loadOptimizationHourly combines stored hours with hours generated by
 * generateOptimizationReport, and the daily and padded views are built from that. lastCategoryTime
 * is state shared between category storage, updateHourlyReports, resetStatistics and the category
 * queries. Locks are taken around each database step rather than across a whole operation.
 */
package com.pelvitec.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSaved;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.SuspiciousActInfo;
import com.pelvitec.asimov.ocengine.datacontrol.AppTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Store and manage the optimization and traffic statistics
 */
public class TrafficReportStore {
	private final TaggedLogger logger = TaggedLogger.getInstance(TrafficReportStore.class);
	/**
	 * Created eagerly when the class loads, so the constructor opens the database at that point.
	 */
	private static TrafficReportStore instance = new TrafficReportStore();
	/**
	 * Zero means unset. storeCategoryBytesReport sets it to the end of the last stored range,
	 * updateHourlyReports seeds it only while it is zero, and resetStatistics clears it. It is
	 * written under the write lock and read under the read lock.
	 */
	private long lastCategoryTime = 0;
	private SQLiteDatabase database;
	/**
	 * Guards database and lastCategoryTime. ReentrantReadWriteLock cannot upgrade: a thread
	 * holding the read lock that asks for the write lock blocks forever. Every method here
	 * therefore releases its read lock before taking the write lock.
	 */
	private ReentrantReadWriteLock lock;

	private TrafficReportStore() {
		StatisticDbHelper helper = StatisticDbHelper.getInstance();
		// One writable database obtained here is shared by every method for the singleton's
		// lifetime.
		database = helper.getWritableDatabase();
		lock = new ReentrantReadWriteLock();
	}
	
	public static TrafficReportStore getInstance() {
		return instance;
	}

    /**
     * Each store method from here to storeHostRecord holds the write lock around exactly one
     * EventStore call on the shared database.
     */
    public final void storeAppSummary(SuspiciousReqLog record) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.insertSuspiciousRequest(this.database, record);
		lock.writeLock().unlock();
	}
    
    public final boolean storeNetworkQuality(NetworkQualityRecord record) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
	    store.insertQoeRecord(this.database, record);
		lock.writeLock().unlock();
		// Always returns true once insertQoeRecord returns; nothing from that call is checked.
		return true;
    }
	
	/**
	 * store event record
	 * @param record
	 */
    public final void storeEventRecord(EventRecord record) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
	    store.upsertTrafficProfile(this.database, record);
		lock.writeLock().unlock();
	}
    
    public final void storeProfiles(List<ProfileRecord> profiles, List<TrafficLog> logs, List<PowerEvent> events) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.insertLogBatch(this.database, profiles, logs, events);
		lock.writeLock().unlock();
    }
	
    public final void storeAppRecord(AppRecord record) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.insertCookieBlocked(this.database, record);
		lock.writeLock().unlock();
    }
	
    public final void storeHostRecord(HostRecord record) {
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.insertDataCategoryBlocked(this.database, record);
		lock.writeLock().unlock();
    }
    
    /**
     * Returns a new list and leaves the input untouched. A null package keeps every item;
     * otherwise only items whose packageName matches ignoring case are kept.
     */
    private static List<AppTimeSavedDetail> filterByPackage (String packageName, List<AppTimeSavedDetail> list) {
		// result filter
		List<AppTimeSavedDetail> result = new ArrayList<AppTimeSavedDetail>();

		if(null == packageName) {
			// add everything
			result.addAll(list);
		} else {
			for (AppTimeSavedDetail detail : list) {
				if (packageName.equalsIgnoreCase(detail.packageName)) {
					result.add(detail);
				}
			}			
		}
		// return it
		return result;
	}
    
	/**
	 * Collapses hourly details into one detail per package covering start to end. Example: two
	 * hourly items for one package with savedMinutes 10 and 5 and usedMinutes 1 and 2 give one
	 * detail with savedMinutes 15 and usedMinutes 3.
	 */
	private List<AppTimeSavedDetail> mergeDetails(List<AppTimeSavedDetail> list, long start, long end, String packageName) {
		List<AppTimeSavedDetail> res;
		// With a package, every item must carry that name (ignoring case, like
		// filterByPackage). The first mismatch is logged and stops the merge, keeping only the
		// sums gathered before it.
		if(null != packageName) {
			// This branch always returns exactly one detail built by createDetail, even when list
			// is empty.
			res = new ArrayList<AppTimeSavedDetail>();
			
			AppTimeSavedDetail detail = AppTimeSavedCalculator.createDetail(packageName, start, end);
			for(AppTimeSavedDetail item : list) {
				if(detail.packageName.equalsIgnoreCase(item.packageName)) {
					detail.savedMinutes += item.savedMinutes;
					detail.usedMinutes += item.usedMinutes;
				} else {
					// never reach here
					if(TaggedLogger.isErrorEnabled()) {
						this.logger.error("illegal package name in hourly result " + item.packageName + " vs " + detail.packageName);
					}
					break;
				}
			}		
			
			AppTimeSavedCalculator.logDetail(detail);
			res.add(detail);
		} else {
			// Without a package, items are grouped by exact, case-sensitive packageName. The first
			// item seen for a name becomes the merged detail: its start and end are overwritten
			// and later minutes are added into it, so the caller's objects are modified.
			HashMap<String, AppTimeSavedDetail> dailyMap = new HashMap<String, AppTimeSavedDetail>();
			
			for(AppTimeSavedDetail item:list) {
				AppTimeSavedDetail detail = dailyMap.get(item.packageName);
				if(null == detail) {
					// put it into map
					// set start and end timestamp
					item.startTime = start;
					item.endTime = end;
					dailyMap.put(item.packageName, item);
				} else {
					// merge it into current one
					detail.savedMinutes += item.savedMinutes;
					detail.usedMinutes += item.usedMinutes;
				}
			}
			
			// The map is empty only when list was empty; a fresh all-apps set over start to end is
			// returned instead.
			if(dailyMap.isEmpty()) {
				if(TaggedLogger.isErrorEnabled()) {
					this.logger.error("daily map should never be empty when no package specified");
				}
				// build from scratch since nothing assumed
				res = AppTimeSavedCalculator.buildAllAppsDetails(start, end);
			}
			else {
				// convert map into a list
				res = new ArrayList<AppTimeSavedDetail>(dailyMap.values());
			}
		}
		
		return res;		
	}

	/**
     * Load hourly Optimization-Time-Saved records from DB with given time range.
     * If any hourly report data missing, automatically generate them.
     */
    private List<AppTimeSavedDetail> loadOptimizationHourly(long start, long end, String packageName) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("loadOptimizationHourly from " + start + "/" + new Date(start).toString() 
    				+ " to " + end + "/" + new Date(end).toString());
    	}
    	
    	List<AppTimeSavedDetail> list = new ArrayList<AppTimeSavedDetail>();
    	
    	// Stored rows are read for the whole hours from timeStart to hourlyEnd. The part from
    	// hourlyEnd to end is generated fresh further down.
    	long timeStart = TimeUtils.getHourStart(start, true);
		long hourlyEnd = TimeUtils.getHourStart(end, true);
		
		if (hourlyEnd > timeStart) {
			// fetch record from database first
			lock.readLock().lock();
			TrafficDbQueries.queryTimeSavedDetails(list, this.database, timeStart, hourlyEnd, packageName);
			lock.readLock().unlock();
			
			long missingEnd = hourlyEnd;
			long missingStart = timeStart;
			// iterate the result and adjust timestamp if any
			for(AppTimeSavedDetail detail : list) {
				if(detail.endTime > missingStart) {
					missingStart = detail.endTime;
				}
				if(detail.startTime < missingEnd) {
					missingEnd = detail.startTime;
				}				
			}
			
			if(TaggedLogger.isInfoEnabled()) {
				this.logger.info("fetched hourly reports in database from " + missingEnd 
						+ "/" + new Date(missingEnd) + " to " + missingStart + "/" + new Date(missingStart));
			}
			
			// build those missing if any
			for(long i = missingStart; i < hourlyEnd; i+=DateUtils.HOUR_IN_MILLIS) {
				// Generated hours are filtered by package and returned only, not written to the
				// database.
				List<AppTimeSavedDetail> result = generateOptimizationReport(i, i+DateUtils.HOUR_IN_MILLIS); 
				// add it to result set
				list.addAll(filterByPackage(packageName, result));
			}
		}
		
		// Handles the partial last hour; skipped when end already equals hourlyEnd.
		if(hourlyEnd != end) {
			// build detail for the remaining part
			List<AppTimeSavedDetail> result = generateOptimizationReport(hourlyEnd, end); 
			
			// add it to result set
			list.addAll(filterByPackage(packageName, result));
		}
		
		return list;
    }
    
	private List<AppTimeSavedDetail> generateOptimizationReport(long start, long end) {
		if (TaggedLogger.isDebugEnabled()) {
			this.logger.debug("Enter generateOptimizationReport from:" + new Date(start) + " to:" + new Date(end));
		}
		List<AppTimeSavedDetail> list;

		// One read-lock hold spans every query for this interval, so no writer in this class can
		// change the data between them.
		lock.readLock().lock();
		List<PackageCount> packageCounts;
		HashMap<String, Integer> blocked;
		HashMap<String, Integer> ad;
		HashMap<String, Integer> rule;
		HashMap<String, Integer> host;		

		// The false variant decides the branch. The true variant is read only when this one is
		// non-zero, and both are passed to the calculator.
		long totalIdle = TrafficDbQueries.countOnTimeMillis(this.database, start, end, false);
		if (TaggedLogger.isDebugEnabled()) {
			this.logger.debug("totalIdle is " + totalIdle);
		}
		
		// no idle time logged, just build empty response
		if(0L == totalIdle) {
			list = AppTimeSavedCalculator.buildAllAppsDetails(start, end);	
		} else {
			// gather data
			long totalIdleConn = TrafficDbQueries.countOnTimeMillis(this.database, start, end, true);
			// Per-app bytes and four per-app count maps feed generateAppSavedDetail for this
			// single interval.
			packageCounts = TrafficDbQueries.queryApplicationBytes(this.database, start, end);
			blocked = TrafficDbQueries.queryBlockedCountsByApp(this.database, start, end);
			ad = TrafficDbQueries.queryAdCountsByApp(this.database, start, end);
			rule = TrafficDbQueries.queryRuleCountsByApp(this.database, start, end);
			host = TrafficDbQueries.queryBlockedAppsCounts(this.database, start, end);
			
			// generate result		
			list = AppTimeSavedCalculator.generateAppSavedDetail(
					start, end,
					totalIdleConn, totalIdle,
					packageCounts, blocked, ad, rule, host);
		}
		
		lock.readLock().unlock();
		
		if (TaggedLogger.isDebugEnabled()) {
			this.logger.debug("Leave generateOptimizationReport");
		}
		
		return list;
	}
    
	/**
	 * generate missing hourly data time saved between start and end
	 * @param start
	 * @param end
	 * @return true on successful store, false otherwise
	 */
	public final boolean storeHourlyReports(long start, long end) {
		boolean status = false;
		// Make sure both input params starting at exactly 00min00sec in that hour!
		if (start != TimeUtils.getHourStart(start, false)
				|| end != TimeUtils.getHourStart(end, false)) {
			if (TaggedLogger.isErrorEnabled()) {
				this.logger.error("illegal parameter when generating hourly report start: " + new Date(start) + " end: " + new Date(end));
			}
		} else {
			// All hours are generated first, each under its own read lock, then written in one
			// insertTimeSavedReports call. The write lock is taken only after every read has been
			// released. With start equal to end, an empty list is inserted and true is still
			// returned.
			List<AppTimeSavedDetail> list = new ArrayList<AppTimeSavedDetail>();

			for (long i = start; i < end; i += DateUtils.HOUR_IN_MILLIS) {
				List<AppTimeSavedDetail> result = generateOptimizationReport(i, i + DateUtils.HOUR_IN_MILLIS);
				list.addAll(result);

				if (TaggedLogger.isInfoEnabled()) {
					this.logger.info("store hourly report from:" + new Date(start) + " to:" + new Date(end) 
							+ " totally:" + list.size());
				}
			}

			lock.writeLock().lock();
			EventStore store = EventStore.getInstance();
			store.insertTimeSavedReports(this.database, list);
			lock.writeLock().unlock();
			
			// True means the parameters were hour-aligned; the insert result is not checked.
			status = true;
		}

		return status;
	}

	/**
	 * update hourly report and category report upon each request
	 * @param now
	 * @return
	 */
	public final long updateHourlyReports(long now) {
		this.lock.readLock().lock();
		long latestReport = TrafficDbQueries.latestHourlyReportTime(this.database);
		this.lock.readLock().unlock();
		
		long timestamp;
		// First case, no hourly report at all: store the previous hour's time-saved and category
		// reports and return the current hour start. Example: timestamp 14:00 stores the single
		// hour 13:00 to 14:00.
		if(0L == latestReport) {
			// no report found at all, store from start
			timestamp = TimeUtils.getHourStart(now, true);
			
			// until current one since current data not in db yet
			this.storeHourlyReports (timestamp-DateUtils.HOUR_IN_MILLIS, timestamp);

			// store category report starting from previous entry
			this.storeCategoryBytesReport(timestamp-DateUtils.HOUR_IN_MILLIS, timestamp);
		} else {
			// check category report next
			this.lock.readLock().lock();
			long lastCategoryStore = TrafficDbQueries.latestHourlyCategoryTime(this.database);
			this.lock.readLock().unlock();
			
			// adjust timestamp
			timestamp = TimeUtils.getHourStart(now, true);
			// Second case, hourly reports exist but no category report: store hourly reports from
			// latestReport up to the current hour. Then store category reports for 2678400000 ms
			// before it, which is 31 × 86400000, or 31 days.
			if(0L == lastCategoryStore) {
				// no hourly category report
				// store hourly reports since the latest one
				this.storeHourlyReports (latestReport, timestamp);
				// store category report 31 days before
				this.storeCategoryBytesReport(timestamp-2678400000L, timestamp);
			} else {
				// Third case, both kinds exist: nothing is stored and latestReport is returned.
				timestamp = latestReport;
			}
		}
		// update the field
		lock.writeLock().lock();
		// Fills lastCategoryTime only while it is zero. After a successful
		// storeCategoryBytesReport above, it already equals timestamp. This line therefore mainly
		// takes effect in the third case, giving latestReport plus one hour.
		if(lastCategoryTime==0L) lastCategoryTime = timestamp+DateUtils.HOUR_IN_MILLIS;
		lock.writeLock().unlock();
		
		return timestamp;
	}
	
	/**
	 * fill list with default empty hour data
	 * @param start
	 * @param end
	 * @param packageName can be null
	 * @return
	 */
	public final List<AppTimeSavedDetail> fillListWithEmptyHour(long start, long end, String packageName) {
		// Starts from the loaded and generated hourly details, which are already filtered by
		// package.
		List<AppTimeSavedDetail> frist = loadOptimizationHourly(start, end, packageName);		
		List<AppTimeSavedDetail> list = new ArrayList<AppTimeSavedDetail>(frist);
		
		// fill empty slot in hourly records
		for(long timestamp=TimeUtils.getHourStart(start, false); timestamp<end; timestamp+=DateUtils.HOUR_IN_MILLIS) {
			boolean bFound = false;
			for(AppTimeSavedDetail detail : frist) {
				if (timestamp == detail.startTime) {					
					bFound = true;
					break;
				}
			}
			if(!bFound) {
				if (timestamp
						+ DateUtils.HOUR_IN_MILLIS > end) {
					// The final slot is cut short at end instead of running a full hour.
					list.add(AppTimeSavedCalculator.createDetail(
							packageName, timestamp, end));
				} else {
					list.add(AppTimeSavedCalculator.createDetail(
							packageName, timestamp, timestamp
									+ DateUtils.HOUR_IN_MILLIS));
				}
			}
		}
		
		if(TaggedLogger.isDebugEnabled()) {
			this.logger.debug("fillListWithEmptyHour with result of " + list.size() + " items");
		}
		
		return list;
	}
	
    public final List<AppTimeSaved> getOptimization(long start, long end) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getOptimization from " + start + "/" + new Date(start).toString() + " to " + end + "/" + new Date(end).toString());
    	}
    	
    	List<AppTimeSaved> list;
    	List<PackageCount> packageCounts;
		HashMap<String, Integer> blocked;
		HashMap<String, Integer> ad;
		HashMap<String, Integer> rule;
		HashMap<String, Integer> host;
		
		// All seven queries share one read-lock hold, and the calculation runs after release.
		// Totals cover the whole start-to-end range in one pass, with no hourly storage or
		// padding.
		lock.readLock().lock();
		// gather data
		long totalIdleConn = TrafficDbQueries.countOnTimeMillis(this.database, start, end, true);
		long totalIdle = TrafficDbQueries.countOnTimeMillis(this.database, start, end, false);
		packageCounts = TrafficDbQueries.queryApplicationBytes(this.database, start, end);
		blocked = TrafficDbQueries.queryBlockedCountsByApp(this.database, start, end);
		ad = TrafficDbQueries.queryAdCountsByApp(this.database, start, end);
		rule = TrafficDbQueries.queryRuleCountsByApp(this.database, start, end);
		host = TrafficDbQueries.queryBlockedAppsCounts(this.database, start, end);

		lock.readLock().unlock();
		
		if(TaggedLogger.isInfoEnabled()) {
			this.logger.info("query result totalIdleConn: " + totalIdleConn + "ms totalIdle: " + totalIdle + "ms");
		}
		
		// generate result		
		list = AppTimeSavedCalculator.generateAppSaved(
				totalIdleConn, totalIdle,
				packageCounts,
				blocked, ad, rule, host);
    	
    	return list;
    }
    
    public final List<AppBytesTotal> queryDailyReports(long startTime, long endTime) {
		lock.readLock().lock();
    	List<AppBytesTotal> list = TrafficDbQueries.queryApplicationTotals(this.database, startTime, endTime, true);
		lock.readLock().unlock();
		
		return list;
    }
    
    public final List<AppTimeSavedDetail> getOptimizationDaily(long start, long end, String packageName) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("Enter getOptimizationDaily from " + start + "/" + new Date(start).toString() 
    				+ " to " + end + "/" + new Date(end).toString());    		
    	}
    	
    	List<AppTimeSavedDetail> result = new ArrayList<AppTimeSavedDetail>();
    	
    	// Full days from timeStart to dailyEnd come only from stored daily rows, one query per
    	// day, appended to result in day order.
    	long timeStart = TimeUtils.getDayStart(start, true);
		long dailyEnd = TimeUtils.getDayStart(end, true);
		
		if(dailyEnd>timeStart) {
			lock.readLock().lock();
			for(long i=timeStart; i<dailyEnd; i+= DateUtils.DAY_IN_MILLIS) {
				TrafficDbQueries.queryDailyTimeSaved(result, this.database, i, i+DateUtils.DAY_IN_MILLIS, packageName);
			}
			lock.readLock().unlock();
		}
		
		if(dailyEnd != end) {
			// build detail for the remaining part by merging all hourly details
			List<AppTimeSavedDetail> hourly = loadOptimizationHourly(dailyEnd, end, packageName);			
			
			// mergeDetails collapses the tail hours into one detail per package spanning dailyEnd
			// to end, appended after the per-day rows.
			List<AppTimeSavedDetail> rest = mergeDetails(hourly, dailyEnd, end, packageName);
			
			if(!rest.isEmpty()) {
				result.addAll(rest);
			} else {
				if(TaggedLogger.isErrorEnabled()) {
					this.logger.error("no daily optimization detail generated from " + dailyEnd + "/" + new Date(dailyEnd) + 
							" to " + end + "/" + new Date(end));
				}
			}
		}
		
		if(TaggedLogger.isInfoEnabled()) {
			this.logger.info("Leave getOptimizationDaily.");    		
		}
		
		return result;
    }
    
    /**
     * This getter and those down to getProfileChanges each hold the read lock for a single
     * TrafficDbQueries call and return its list as given.
     */
    public final List<BlockDataInfo> getAppCookieBlockedCount(long startTime, long endTime, int maxAppNum) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getAppCookieBlockedCount from " + startTime + "/" + new Date(startTime).toString() 
    				+ " to " + endTime + "/" + new Date(endTime).toString());
    	}
    	
		lock.readLock().lock();
		List<BlockDataInfo> list = TrafficDbQueries.queryBlockedDataInRange(this.database, startTime, endTime, maxAppNum);
		lock.readLock().unlock();
		
		return list;
    }
    
    public final List<BlockDataInfo> getAppBlockedData(long startTime, int maxRecordNum) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getAppDCBlocked maxRecordNum " + startTime + " secondGap " + maxRecordNum);    		
    	}
    	
		lock.readLock().lock();
		List<BlockDataInfo> list = TrafficDbQueries.queryRecentBlockedData(this.database, startTime, maxRecordNum);
		lock.readLock().unlock();
		
		return list;		
    }
    
    public final List<BlockRecord> getAppCookieBlockedRecords(long startTime, long endTime) {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getAppCookieBlockedCount from " + startTime + "/" + new Date(startTime).toString() 
    				+ " to " + endTime + "/" + new Date(endTime).toString());    		
    	}
    	
		lock.readLock().lock();
		List<BlockRecord> list = TrafficDbQueries.queryCookieBlockedCounts(this.database, startTime, endTime);
		lock.readLock().unlock();
		
		return list;		
    }
	
	public final List<AppHostProfileInfo> getAppTrafficProfile(int maxRecord) {
		if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getAppTrafficProfile");
		}
		
		lock.readLock().lock();
		List<AppHostProfileInfo> list = TrafficDbQueries.queryAppHostProfiles(this.database, maxRecord);
		lock.readLock().unlock();
		
		return list;
	}

	public final List<String> getBlockedApps() {
		if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getBlockedApps");
		}
		
		lock.readLock().lock();
		List<String> list = TrafficDbQueries.queryBlockedApps(this.database);
		lock.readLock().unlock();
		
		return list;
	}

    public final List<SuspiciousActInfo> getSuspiciousActivities() {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getSuspiciousActInfo");
    	}
    	
		lock.readLock().lock();
		List<SuspiciousActInfo> list = TrafficDbQueries.querySuspiciousActivities(this.database);
		lock.readLock().unlock();
		
		return list;
	}

    public final List<AppProfileInfo> getProfileChanges() {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("getProfileChange");
    	}
    	
		lock.readLock().lock();
		List<AppProfileInfo> list = TrafficDbQueries.queryAppProfiles(this.database);
		lock.readLock().unlock();
		
		return list;
	}

	public final List<AppADInfo> queryAppsADInfo(long ts1, long ts2 ) {
		List<AppADInfo> appsADInfo = new ArrayList<AppADInfo>();
		
		lock.readLock().lock();
		appsADInfo = TrafficDbQueries.queryAppAdInfos(this.database, ts1, ts2 );
		lock.readLock().unlock();
		
		this.logger.debug("queryAppsADInfo: AppAD list count: " + appsADInfo.size());
		this.logger.debug("queryAppsADInfo: startTime :" + ts1 );
		this.logger.debug("queryAppsADInfo: endTime: " + ts2  );
			
		// Per-entry dumps happen only at fine-trace level.
		if(TaggedLogger.isFineTraceEnabled()){
			for (AppADInfo info : appsADInfo) {				
				this.logger.fineTrace(info.toString());
			}
		}
		
		return appsADInfo;
	}
	
    public final long queryMobileBytes(long ts1, long ts2) {
		this.lock.readLock().lock();
		long result = TrafficDbQueries.queryTrafficBytes(this.database, ts1, ts2, true);
		this.lock.readLock().unlock();
		
		return result;
	}

	/**
     * Generate "Data Category Total" Reports
     * Please note: Both input params need to point exactly 00min00sec in the specified hour! 
     * 
     * @param start [in] the first hour to generate categoryLevel bytes report for.
     * @param end [in] the hour the reports end at.
     */
	public final boolean storeCategoryBytesReport(long start, long end) {
		boolean status = false;
		// Make sure both input params starting at exactly 00min00sec in that hour!
		if (start != TimeUtils.getHourStart(start, false) || end != TimeUtils.getHourStart(end, false)) {
			if (TaggedLogger.isErrorEnabled()) {
				this.logger.error("illegal parameter when generating hourly report start: " + new Date(start) + " end: " + new Date(end));
			}
		} else {
			// Each hour is queried under its own read lock into a fresh list. All hours are then
			// inserted together under the write lock.
			List<AppSample> list = new ArrayList<AppSample>();

			for (long i = start; i < end; i += DateUtils.HOUR_IN_MILLIS) {
				long ts1 = i;
				long ts2 = i + DateUtils.HOUR_IN_MILLIS ;
				
				if (TaggedLogger.isDebugEnabled()) {
					this.logger.debug("Enter generateCategoryBytesReport from:" + new Date(ts1) + " to:" + new Date(ts2));
				}

				lock.readLock().lock();
				ArrayList<AppSample> result = new ArrayList<AppSample>();
				TrafficDbQueries.queryCategoryBytesFromNetLog(this.database, ts1, ts2, result);
				lock.readLock().unlock();

				if (TaggedLogger.isDebugEnabled()) {
					this.logger.debug("Leave generateCategoryBytesReport.");
				}

				list.addAll(result);

				if (TaggedLogger.isInfoEnabled()) {
					this.logger.info("store hourly category bytes report from:" + new Date(ts1) + " to:"
							+ new Date(ts1 + DateUtils.HOUR_IN_MILLIS) + " totally:" + list.size());
				}
			}

			lock.writeLock().lock();
			EventStore store = EventStore.getInstance();
			store.insertHourlyReports(this.database, list);
			// Set inside the same write-lock hold as the insert, so category queries never see the
			// new boundary without the new rows.
			lastCategoryTime = end;
			lock.writeLock().unlock();

			// True whenever the parameters are aligned, including an empty range.
			status = true;
		}

		return status;
	}
	
	/**
	 * prune old data before certain period
	 */
	public final void pruneOldData() {
		if(TaggedLogger.isInfoEnabled()) {
			this.logger.info("prune data before 31 days");
		}
		// Deletion is left wholly to deleteOldRecords; the 31-day figure appears here only in the
		// log text.
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.deleteOldRecords(this.database);			
		lock.writeLock().unlock();
	}
		
    /**
	 * Record the powerDown event to system
	 */
	public final void recordPowerDown() {
		this.lock.readLock().lock();
		long lastEventTime = TrafficDbQueries.latestEventLogTime(this.database);
		this.lock.readLock().unlock();

		// Nothing is written when latestEventLogTime returns 0. Otherwise the event is stamped one
		// millisecond after the latest logged event, so it is strictly later than that event.
		if (0L != lastEventTime) {
			PowerEvent event = IdleTracker.newEventLog(lastEventTime + 1);
			if (TaggedLogger.isInfoEnabled()) {
				this.logger.info("store power down event at " + event.timestamp + "/" + new Date(event.timestamp));
			}
			// The read lock above was already released, so taking the write lock here cannot
			// deadlock this thread.
			lock.writeLock().lock();
			EventStore store = EventStore.getInstance();
			store.insertEventRecord(this.database, event);
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * get total bytes on roaming in given interval
	 * @param startTime
	 * @param endTime
	 * @return total bytes on roaming from given startTime to endTime
	 */
    public final long queryTotalBytesOnRoaming(long startTime, long endTime) {
		if (TaggedLogger.isDebugEnabled()) {
			this.logger.debug("queryTotalBytesOnRoaming from:" + new Date(startTime) + " to:" + new Date(endTime));
		}
		
		long bytesOnRoaming = 0L;
		final Map<DataCategory, CategoryTrafficInfo> readyMap = new HashMap<DataCategory, CategoryTrafficInfo>();
		lock.readLock().lock();
		TrafficDbQueries.addCategoryBytesByNetwork(this.database, startTime, endTime, NetworkType.ROAMING, readyMap);
		lock.readLock().unlock();
		
		// Only the DATA_CATEGORY_ALL entry's ROAMING bytes are returned; the result is 0 when that
		// entry or its traffic info is absent.
		CategoryTrafficInfo totalReport = readyMap.get(DataCategory.DATA_CATEGORY_ALL);
		if(totalReport != null ) {
			AppTrafficInfo trafficInfo = totalReport.getTotalTraffic();
			if(null!=trafficInfo) {
				bytesOnRoaming = trafficInfo.getBytes(NetworkType.ROAMING);
			}
		}
		
		return bytesOnRoaming;
    }
    
    public final List<CategoryTrafficInfo> queryCategoryTotalBytes(long startTime, long endTime, boolean excludeToday) {
		if (TaggedLogger.isDebugEnabled()) {
			this.logger.debug("queryCategoryTotalBytes from:" + new Date(startTime) + " to:" + new Date(endTime));
		}
		
		List<CategoryTrafficInfo> result = null;
		if(!excludeToday) {
			lock.readLock().lock();
			result = TrafficDbQueries.queryCategoryTotalBytes(this.database, startTime, endTime, lastCategoryTime);
			lock.readLock().unlock();			
		} else {
			long timeNow = System.currentTimeMillis();
			// Both queries run under one read-lock hold. Today's window is the day start of now
			// plus one day.
			lock.readLock().lock();
			result = TrafficDbQueries.queryCategoryTotalBytes(this.database, startTime, endTime, lastCategoryTime);
			List<CategoryTrafficInfo> toDate = TrafficDbQueries.queryCategoryTotalBytes(this.database, 
					TimeUtils.getDayStart(timeNow, false), 
					TimeUtils.getDayStart(timeNow, false)+DateUtils.DAY_IN_MILLIS, 
					lastCategoryTime);
			lock.readLock().unlock();
			
			// check total
			CategoryTrafficInfo total = null;
			CategoryTrafficInfo todayTotal = null;
			// If several DATA_CATEGORY_ALL entries appear, the last one wins, both here and for
			// today.
			for(CategoryTrafficInfo ci : result) {
				if(DataCategory.DATA_CATEGORY_ALL == ci.getCategory()){
					total = ci;
				}
			}
			for(CategoryTrafficInfo ci : toDate) {
				if(DataCategory.DATA_CATEGORY_ALL == ci.getCategory()){
					todayTotal = ci;
				}
			}
			
			// Only the ALL entry in result is changed: its MOBILE bytes lose today's MOBILE bytes.
			// Example: a range total of 500 and a today total of 120 give 380. Other categories
			// and network types keep totals that include today.
			AppTrafficInfo tti = null == total ? null : total.getTotalTraffic();
			if(null != tti) {
				long totalBytes = tti.getBytes(NetworkType.MOBILE);
				long todayBytes = 0L;
				
				if(null != todayTotal) {
					AppTrafficInfo today = todayTotal.getTotalTraffic();
					if(null != today) {
						todayBytes = today.getBytes(NetworkType.MOBILE);
					}	
					// Runs whenever today's ALL entry exists. If that entry has no traffic info,
					// todayBytes stays 0 and the total is unchanged.
					tti.setBytes(NetworkType.MOBILE, totalBytes-todayBytes);
				}
			}
		}
		
		return result;
    }
    
    /**
     * reset statistics data
     */
    public final void resetStatistics() {
    	if(TaggedLogger.isInfoEnabled()) {
    		this.logger.info("reset all " + "Optimization Statistics" + " data");
    	}
		
		lock.writeLock().lock();
		EventStore store = EventStore.getInstance();
		store.clearAllRecords(this.database);			
		// Zeroing lastCategoryTime under the same write lock lets updateHourlyReports seed it
		// again on its next call.
		this.lastCategoryTime = 0;
		lock.writeLock().unlock();
    }	
	
	public final List<QoeInfo> queryQoEInfo(long start, long end, QoeLevel qoeLevel) {
		// With info logging enabled, qoeLevel must be non-null, because its toString is called
		// here.
		if (TaggedLogger.isInfoEnabled()) {
			this.logger.info("queryQoEInfs from " + start + "/" + new Date(start).toString() 
					+ " to " + end + "/" + new Date(end).toString()
					+ " with qoe level:" + qoeLevel.toString());
		}
		
		List<QoeInfo> infos;
		lock.readLock().lock();
		infos = TrafficDbQueries.queryQoeInfos(this.database, start, end, qoeLevel);
		lock.readLock().unlock();
		
		return infos;
	}
}
