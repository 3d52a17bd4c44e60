/*
 * Session message read through the data map inherited from DataContainer: toHashMap returns the
 * SESSION_DATA bytes, getName the SESSION_NAME string, and getRecipient casts the RECIPIENT entry
 * to ServiceError.
 */
package com.pelvitec.handler;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.DataContainer;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ServiceError;

public final class SessionMessage extends DataContainer {

	public SessionMessage() {
		super();
	}

	public SessionMessage(IntKeyedMap bundle) {
		super(bundle);
	}
	
	public final byte[] toHashMap() {
		return data.getBytes(ParamKeys.SESSION_DATA);
	}

	public final String getName() {
		return data.getStringValue(ParamKeys.SESSION_NAME);
	}

	public final ServiceError getRecipient() {
		return (ServiceError)data.get(ParamKeys.RECIPIENT);
	}
}
