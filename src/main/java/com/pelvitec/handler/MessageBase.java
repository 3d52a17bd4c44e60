/*
 * Base message that is itself an IntKeyedMap; getRecipient casts the RECIPIENT entry to
 * ServiceError, so any other type there throws ClassCastException.
 */
package com.pelvitec.handler;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ServiceError;

public abstract class MessageBase extends IntKeyedMap {

	public MessageBase() {
		super();
	}

	public MessageBase(IntKeyedMap b) {
		super(b);
	}

	public final ServiceError getRecipient() {
		return (ServiceError)get(ParamKeys.RECIPIENT);
	}
}
