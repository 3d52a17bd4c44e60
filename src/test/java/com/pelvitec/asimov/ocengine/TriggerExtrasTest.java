package com.pelvitec.asimov.ocengine;

import static com.pelvitec.asimov.ocengine.OCEngineServiceTest.await;
import static com.pelvitec.asimov.ocengine.OCEngineServiceTest.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.validation.MsisdnValidationServer;
import com.pelvitec.oc.R;
import com.pelvitec.relay.RelayServer;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;
import com.pelvitec.util.SmsNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** The start extras that come from outside: an SMS trigger and the IMSI becoming ready. */
@RunWith(RobolectricTestRunner.class)
public class TriggerExtrasTest {
	@Before
	public void setUp() {
		ShadowOCEngine.reset();
	}

	/** The SMS trigger as SmsNotification reads it from its parcel. */
	private static Intent sms(int trigger, byte[] packet, int packetId) {
		Parcel p = Parcel.obtain();
		p.writeByte((byte) trigger);
		p.writeLong(0L);
		p.writeInt(packet.length);
		p.writeByteArray(packet);
		p.writeInt(packetId);
		p.writeInt(packet.length);
		p.setDataPosition(0);
		return new Intent().putExtra("sms_trigger_payload", SmsNotification.CREATOR.createFromParcel(p));
	}

	private static void awaitMain(java.util.concurrent.Callable<Boolean> c) throws Exception {
		OCEngineServiceTest.waitFor("the condition", 20000, c);
	}

	@Test
	public void smsTriggerHandsItsPacketToTheRelayOrConnects() throws Exception {
		RelayServer relay = new RelayServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.general_relay_port)).start();
		MsisdnValidationServer validation = new MsisdnValidationServer(7737, "15550100");
		validation.start();
		try {
			OCEngineServiceTest.start();
			ConnectionManager cm = ClientEngine.getInstance().getConnectionManager();
			awaitMain(cm::isConnected);
			// trigger 2 carries a 7TP packet (a data 77/5 in the transport's service envelope) for the relay
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(0);
			d.writeShort(77);
			d.writeShort(5);
			d.writeShort(1);
			d.writeByte(0); // no ACK wanted
			d.writeByte(0); // no wrappers
			d.write(ObjectSerializer.serialize(new IntKeyedMap()));
			command(sms(2, b.toByteArray(), 9));
			await(() -> relay.events.contains("data 77/5"));
			// a normal trigger connects a client that is not connected
			cm.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
			awaitMain(cm::isDisconnected);
			long before = relay.events.stream().filter("connected"::equals).count();
			command(sms(0, new byte[0], 0));
			awaitMain(() -> cm.isConnected() && relay.events.stream().filter("connected"::equals).count() > before);
		} finally {
			relay.stop();
			validation.stop();
		}
	}

	/** While the device id can't be read, the start (FakeService forwarding imsi_ready) throws and leaves the
	 *  client unstarted; the next imsi_ready starts it, and one after that starts nothing again. (A plain
	 *  FakeService start would also post NetworkRefreshTask, whose startOCEngine throw ends the engine thread.) */
	@Test
	public void imsiReadyStartsTheClientOnlyWhileItIsNotStarted() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setReadPhoneStatePermission(false);
		OCEngineServiceTest.launch(new Intent("com.pelvitec.asimov.ocengine.FAKESERVICE").putExtra("imsi_ready", true));
		OCEngineServiceTest.idle();
		OCEngineService s = OCEngineServiceTest.ctl.get();
		assertFalse(s.z7ClientStarted || ShadowOCEngine.started);
		// an SMS trigger meanwhile waits for the engine, which hands it on when it has started
		command(sms(0, new byte[0], 0));
		assertEquals(1, s.pendingSms.size());
		shadowOf(tm).setReadPhoneStatePermission(true);
		command(new Intent().putExtra("imsi_ready", true));
		OCEngineServiceTest.awaitStart();
		assertTrue(s.z7ClientStarted && ShadowOCEngine.started && s.ocEngineStarted && s.pendingSms.isEmpty());
		command(new Intent().putExtra("imsi_ready", true));
		assertEquals(1, ShadowOCEngine.calls.stream().filter(c -> c.startsWith("startOCEngine(")).count());
	}
}
