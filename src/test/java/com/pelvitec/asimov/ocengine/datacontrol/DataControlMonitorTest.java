package com.pelvitec.asimov.ocengine.datacontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataControlMonitorTest {
	@Test
	public void planLimitBlocksDataAndPauseLiftsTheBlockUntilCancelled() {
		ShadowOCEngine.reset();
		OCEngineServiceTest.start();
		DataControlMonitor m = DataControlMonitor.getInstance();
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, DataCondition.PLAN_HIGH.getBit());
		DataControl.getInstance().setMonthlyLimit(1000);
		m.setPlanOffset(900);
		assertTrue(m.getActiveConditions().contains(DataCondition.PLAN_HIGH) && m.isDataBlocked());
		assertTrue(ShadowOCEngine.blockAllData);
		m.startPause(30);
		assertFalse(ShadowOCEngine.blockAllData);
		assertTrue(m.isPaused() && m.getRemainingMinutes() >= 29);
		List<Intent> b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = b.get(b.size() - 1);
		assertTrue("com.pelvitec.asimov.ocengine.datacontrol.notify".equals(last.getAction()) && last.getBooleanExtra("pause_restriction", false));
		m.cancelPause();
		assertTrue(ShadowOCEngine.blockAllData && !m.isPaused());
		m.setPlanOffset(100);
		assertFalse(ShadowOCEngine.blockAllData || m.getActiveConditions().contains(DataCondition.PLAN_HIGH));
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, 0);
		DataControl.getInstance().setMonthlyLimit(-1);
	}

	@Test
	public void dailyLimitTriggersExactlyWhenTodayReachesTheRemainingPlanPerDay() {
		ShadowOCEngine.reset();
		OCEngineServiceTest.start();
		DataControlMonitor m = DataControlMonitor.getInstance();
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, DataCondition.DAILY_LIMIT.getBit());
		DataControl.getInstance().setMonthlyLimit(1000000000L);
		m.setPlanOffset(0);
		long need = m.getDailyLimit() - m.getTodayUsed();
		m.addDetailedTraffic(need - 1);
		assertFalse(m.getActiveConditions().contains(DataCondition.DAILY_LIMIT) || ShadowOCEngine.blockAllData);
		m.addDetailedTraffic(1);
		assertTrue(m.getActiveConditions().contains(DataCondition.DAILY_LIMIT) && ShadowOCEngine.blockAllData);
		m.onTrafficRecorded(0, true);
		assertFalse(ShadowOCEngine.blockAllData);
		m.setCategoryConditions(DataCategory.DATA_CATEGORY_ALL, 0);
		DataControl.getInstance().setMonthlyLimit(-1);
	}
}
