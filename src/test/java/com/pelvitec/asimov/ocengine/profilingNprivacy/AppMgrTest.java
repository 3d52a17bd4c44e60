package com.pelvitec.asimov.ocengine.profilingNprivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCEngineServiceTest;
import com.pelvitec.asimov.ocengine.ShadowOCEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMgrTest {
	@Test
	public void engineOutConnectionBecomesAskPromptAndDecisionReachesEngine() throws Exception {
		ShadowOCEngine.reset();
		OCEngineService s = OCEngineServiceTest.start();
		AppMgr mgr = AppMgr.getInstance(TYPE.Profiling);
		App app = new App();
		app.setName("com.example.app");
		mgr.setApp(app);
		s.notifyOutConnection(7, 42, 10050, "com.example.app", "ads.example.com", "10.1.2.3", (short) 443, false);
		OCEngineServiceTest.idle();
		App stored = ShadowOCEngine.apps.get(TYPE.Profiling.ordinal()).get("com.example.app");
		Host h = stored.getHost("ads.example.com");
		assertEquals(State.Ask, h.getState());
		assertEquals(State.Ask, stored.getState());
		NewItem item = mgr.addNewItem("com.example.app", "ads.example.com", null, 443, 8, 43, false);
		assertTrue(item.getIpAddresses().contains("10.1.2.3"));
		mgr.newItemDecided(7, 42, true, true);
		assertTrue(ShadowOCEngine.calls.contains("outConnectionDecided(7, 42, true, true)"));
		// a port above 32767 comes from the engine as a negative short
		s.notifyOutConnection(7, 44, 10050, "com.example.app", "cdn.example.com", "10.1.2.4", (short) 50000, false);
		OCEngineServiceTest.idle();
		assertEquals(50000, ShadowOCEngine.apps.get(TYPE.Profiling.ordinal()).get("com.example.app").getHost("cdn.example.com").getPorts().get(0).getPort());
	}
}
