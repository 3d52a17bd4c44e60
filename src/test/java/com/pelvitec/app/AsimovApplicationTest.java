package com.pelvitec.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvitec.asimov.control.OcInstallState;
import com.pelvitec.client.core.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AsimovApplicationTest {
	@Test
	public void applicationStartSetsUpContextBaseDirAndServiceManager() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AsimovApplication);
		assertSame(RuntimeEnvironment.getApplication(), AppContext.appContext);
		assertTrue(new File(OcInstallState.getBaseDir()).isDirectory());
		assertNotNull(ServiceApiManager.getInstance());
	}
}
