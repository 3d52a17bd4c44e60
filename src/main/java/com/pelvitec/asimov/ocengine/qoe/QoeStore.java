/*
 * Stores QoE measurements against the hex cells around the device's location and reads per-cell
 * summaries back. addQoeRecord takes the location from TelephonyStateMonitor, maps it through
 * MapRegions to three hex centers and writes one NetworkQualityRecord holding all three.
 * getSummaries queries TrafficReportStore for a day or week window at one of three hex levels and
 * turns each QoeInfo into a HexagonQoeSummary with stats per network type.
 */
package com.pelvitec.asimov.ocengine.qoe;

import android.location.Location;

import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.HexCenterLocation;
import com.pelvitec.db.NetworkQualityRecord;
import com.pelvitec.db.QoeDetail;
import com.pelvitec.db.QoeInfo;
import com.pelvitec.db.QoeLevel;
import com.pelvitec.db.TrafficReportStore;
import com.pelvitec.hex.GeoPoint;
import com.pelvitec.util.TelephonyStateMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class QoeStore {
	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(QoeStore.class);
	/**
	 * Computed in int arithmetic before widening; 86,400,000 fits in an int, and the week is
	 * multiplied as a long.
	 */
	private static long DAY_MILLIS = 24 * 60 * 60 * 1000;
	private static long WEEK_MILLIS = 7 * DAY_MILLIS;
	private MapRegions regions;

	private QoeStore() {
		regions = new MapRegions();
	}

	/**
	 * Lets QoeStoreHolder reach the private constructor; the byte argument is ignored.
	 */
	QoeStore(byte unused) {
		this();
	}

	public static QoeStore getInstance() {
		return QoeStoreHolder.INSTANCE;
	}

	public static List<HexagonQoeSummary> getSummaries(int periodType, int level) {
		long end = Calendar.getInstance().getTimeInMillis();
		// periodType 1 selects the last seven days, and any other value selects the last 24 hours,
		// both ending now.
		long start = (periodType == 1) ? end - WEEK_MILLIS : end - DAY_MILLIS;

		LOG.debug("getHexagonQoeSummary, period type:" + periodType + ",level:"
				+ level + ",start time:" + start + ",end time:" + end);
		// level 1 maps to LV2, 2 maps to LV3, and any other value, including 0, maps to LV1.
		QoeLevel qoeLevel = QoeLevel.LV1;
		if (level == 1) {
			qoeLevel = QoeLevel.LV2;
		} else if (level == 2) {
			qoeLevel = QoeLevel.LV3;
		}

		List<QoeInfo> qoeInfoList = TrafficReportStore.getInstance()
				.queryQoEInfo(start, end, qoeLevel);
		List<HexagonQoeSummary> hexagonQoeList = new ArrayList<HexagonQoeSummary>();

		// A null query result gives an empty list, not null.
		if (qoeInfoList != null) {
			for (QoeInfo qInfo : qoeInfoList) {
				// HexagonQoeSummary takes longitude before latitude.
				HexagonQoeSummary qoeSummary = new HexagonQoeSummary(
						qInfo.getLocation().longitude, qInfo.getLocation().latitude);
				for (Map.Entry<NetworkType, QoeDetail> entry : qInfo.getLevels()
						.entrySet()) {
					QoeDetail detail = entry.getValue();
					qoeSummary.addNetworkTypeStats(entry.getKey(),
							detail.qualityScore, detail.packetLoss, detail.rtt,
							detail.duration);
				}
				LOG.debug("summary info:" + qoeSummary.toString());
				hexagonQoeList.add(qoeSummary);
			}
		}

		return hexagonQoeList;
	}

	public final void addQoeRecord(QoeResult result, NetworkType networkType) {
		TelephonyStateMonitor monitor = TelephonyStateMonitor.getInstance();
		Location loc = monitor.getLocation();
		if (loc == null) {
			if (TaggedLogger.isWarnEnabled())
				LOG.warn("does not add Qoe record to DB since can't get current location");
		} else {
			LOG.debug("orignal location:" + loc.getLongitude() + "/"
					+ loc.getLatitude());
			// GeoPoint takes latitude first, while HexCenterLocation below takes longitude first.
			GeoPoint[] centers = this.regions.locate(new GeoPoint(Double
					.valueOf(loc.getLatitude()), Double.valueOf(loc
					.getLongitude())));
			// A record is written only when there are exactly three centers, one per hex level;
			// otherwise the measurement is dropped with a warning.
			if (centers.length != 3) {
				if (TaggedLogger.isWarnEnabled())
					LOG.warn("does not add Qoe record to DB since map level is less than 3");
			} else {
				// The timestamp is the time of storage, not the time the probe ran.
				NetworkQualityRecord qrecord = new NetworkQualityRecord(
						Calendar.getInstance().getTimeInMillis(),
						networkType.getCode(), result.getHost(),
						result.getRtt(), result.getPacketLoss(),
						result.getSampleSize(), result.getQoe(),

						new HexCenterLocation(centers[0].getLongitude(), centers[0]
								.getLatitude()), new HexCenterLocation(centers[1]
								.getLongitude(), centers[1].getLatitude()),
						new HexCenterLocation(centers[2].getLongitude(), centers[2]
								.getLatitude()));

				LOG.debug("Qoe parameters:" + qrecord.toString());
				TrafficReportStore.getInstance().storeNetworkQuality(qrecord);
			}
		}
	}
}
