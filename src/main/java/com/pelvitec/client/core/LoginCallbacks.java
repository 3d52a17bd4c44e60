package com.pelvitec.client.core;

import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.client.core.task.TaskStatus;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.ProvisioningContentHandler;
import com.pelvitec.io.TickListener;
import com.pelvitec.io.TransportConnection;
import com.pelvitec.oc.R;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ServiceError;

public class LoginCallbacks extends ProvisioningContentHandler {

	private static final TaggedLogger log = TaggedLogger.getInstance(LoginCallbacks.class);

	private final TaskManager listener;
	private final ConnectionManager client;
    private final int logicalClosedTimeout;
	
	public LoginCallbacks(MultiplexTransport transport,
			TransportConnection connection,
			int remoteInstance,
			ConnectionManager client,
			TaskManager listener) {
		super(transport, connection, remoteInstance);
		
		this.client = client;
		this.listener = listener;
        if(AppContext.appContext.getResources().getInteger(R.integer.push_android_enable_trigger) == 0){
        	logicalClosedTimeout = 0;
        }else{
        	logicalClosedTimeout = AppContext.appContext.getResources()
    		.getInteger(R.integer.settings_logicaly_closed_timeout);
        }
        if (TaggedLogger.isInfoEnabled()){
        	log.info("Logically closed timeout " + logicalClosedTimeout); 
        }
	}

	@Override
	public final void reset()
	{
		if (TaggedLogger.isInfoEnabled()) {
			log.info("addIspServerCallback");
		}
	}

	@Override
	protected final void scheduleTick(TickListener als) {
        if (logicalClosedTimeout > 0) {
            als.onTick(logicalClosedTimeout);
            if (TaggedLogger.isDebugEnabled()){
            	log.debug("logical timeout is set to " + logicalClosedTimeout);
            }
        } else {
        	if (TaggedLogger.isDebugEnabled()){
        		log.debug("logical timeout is not set");
        	}
        }
    }
	
	@Override
	public final void onError(ServiceError error) 
	{
		if(error == null) {		
			client.onRegistered();
			if (TaggedLogger.isInfoEnabled()) {
				log.info("connected");
			}
		}
		else {
			client.disconnect(ConnectionEvent.CONNECT_FAILED_RELAY_REGISTRATION);
			if (TaggedLogger.isInfoEnabled()) {
				log.info("connection failed due to registration failure with error " + error);
			}
		}
	}

	@Override
	protected final void handleRpc(IntKeyedMap rpcMap) {
		if (rpcMap != null && rpcMap.get(1) == null) {
			String relayPacket = rpcMap.getStringValue(26);
			client.authenticate(relayPacket);
		}
	}

	@Override
	public final void onPayloadReceived(Object token, IntKeyedMap payload) {
		ServiceError error = payload.getValueObject(1);
		if(error != null && !ErrorCode.ERROR_0.equals(error.getCode())) {
			if (TaggedLogger.isErrorEnabled()) {
				log.error(" error on 'get authentication token' operation  " + error);
			}
			ConnectionManager.tokenRequestFinished();
			TaskStatus status = TaskStatus.FAILED;
			listener.finishTask(token, status);
		}
		else {
			// get token
			String newToken = payload.getString(105, null);
			if (TaggedLogger.isInfoEnabled()) {
				log.info(" get token  " + (newToken == null ? "null" : "<hidden>"));
			}
			ConnectionManager.tokenRequestFinished();
			client.setToken(newToken);
			TaskStatus status = TaskStatus.DONE;
			listener.finishTask(token, status);
		}
	}
	
	@Override
	public final void onStart() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("getAvailableConnectorsCallback");
		}
	}

	@Override
	public final void onStop() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("loginStatusCallback");
		}
	}
	
	@Override
	public final void onRekey() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("lookupServiceCallback");
		}
	}

	@Override
	public final void onRelogin() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("reloginRequiredNotification");
		}
	}

	@Override
	public final void onSync() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("sendMarketingMailCallback");
		}
	}

	@Override
	public final void onRestart() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("validateURLCallback");
		}
	}

	@Override
	public final void onRegistrationComplete() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("getNackCodeDetailsCallback");
		}
	}

	@Override
	public final void onKeyNegotiated() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("registerEndpointCallback");
		}
	}

	@Override
	public final void onChallengeRejected() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("relayChallengeInvalidCallback");
		}
		ConnectionManager.clearRegistration();
		client.onRegistrationFailed();
	}

	@Override
	public final void onRegistrationRejected() {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("relayRegistrationInvalidCallback");
		}
		ConnectionManager.clearRegistration();
		client.onRegistrationFailed();
	}
}
