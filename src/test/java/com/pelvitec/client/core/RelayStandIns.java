package com.pelvitec.client.core;

import com.pelvitec.asimov.ocengine.ShadowOCEngine;
import com.pelvitec.client.validation.MsisdnValidationServer;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Around each test: a fresh engine stand-in, the relay stand-in on the port the settings name and
 * the MSISDN validation stand-in on its port, stopped afterwards (a test that starts the relay
 * anew stores it here, so that this one is stopped).
 */
public class RelayStandIns extends ExternalResource {
	public RelayServer relay;
	public MsisdnValidationServer validation;

	@Override
	protected void before() throws Exception {
		ShadowOCEngine.reset();
		relay = new RelayServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.general_relay_port)).start();
		validation = new MsisdnValidationServer(7737, "15550100");
		validation.start();
	}

	@Override
	protected void after() {
		relay.stop();
		validation.stop();
	}
}
