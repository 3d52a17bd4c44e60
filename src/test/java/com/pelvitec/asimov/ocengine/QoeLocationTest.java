package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.qoe.QoeStore;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.NetworkTypeStats;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Its own class (so its own JVM): the location monitor is made once, with the first application. */
@RunWith(RobolectricTestRunner.class)
public class QoeLocationTest {
	@Test
	public void qoeMeasurementsAreStoredWhereThePlatformPlacesTheDevice() throws Exception {
		ShadowOCEngine.reset();
		OCEngineServiceTest.start();
		// The active probe started with the engine reports its best host; no location is known yet.
		OCEngineServiceTest.await(() -> ShadowOCEngine.calls.toString().contains("notifyQoEConditionsChangeNative("));
		assertTrue(ShadowOCEngine.calls.toString(), ShadowOCEngine.calls.toString().contains("reportActiveQoeLog(www."));
		OCEngine.handleQoENotification(false, 40, 0, 5, 4, 0, NetworkType.WIFI.getCode());
		assertTrue(QoeStore.getSummaries(0, 2).isEmpty());

		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(35.6);
		at.setLongitude(139.7);
		at.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		shadowOf(Looper.getMainLooper()).idle();
		// The location update reaches the engine once, as a system log entry.
		assertEquals(ShadowOCEngine.calls.toString(), 2, ShadowOCEngine.calls.toString().split("35\\.6, 139\\.7", -1).length);
		OCEngine.handleQoENotification(false, 40, 0, 5, 4, 0, NetworkType.WIFI.getCode());
		// The engine asks for an active probe: its result is stored at the same place.
		ShadowOCEngine.calls.clear();
		OCEngine.handleQoENotification(true, 40, 0, 5, -1, 0, NetworkType.WIFI.getCode());
		OCEngineServiceTest.await(() -> ShadowOCEngine.calls.toString().contains("notifyQoEConditionsChangeNative("));
		List<HexagonQoeSummary> summaries = QoeStore.getSummaries(0, 2);
		assertEquals(1, summaries.size());
		assertEquals(139.7, summaries.get(0).getLocationX(), 0.1);
		int readings = 0;
		for (NetworkTypeStats s : summaries.get(0).getNetworkTypeMap().values()) readings += s.getReadingCount();
		assertEquals(2, readings);
		assertEquals(4, summaries.get(0).getNetworkTypeMap().get(NetworkType.WIFI).getLastQoe());
	}
}
