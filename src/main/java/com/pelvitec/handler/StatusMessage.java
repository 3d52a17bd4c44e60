/*
 * Status message map: toHashMap reads STATUS through getInt with 0 as second argument, and getBody
 * casts BODY to bytes.
 */
package com.pelvitec.handler;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;

public final class StatusMessage extends MessageBase {

	public StatusMessage() {
		super();
	}

	public StatusMessage(IntKeyedMap bundle) {
		super(bundle);
	}
	
	public final Integer toHashMap() {
		return getInt(ParamKeys.STATUS, 0);
	}
	
	public final byte[] getBody() {
		return (byte[])get(ParamKeys.BODY);
	}
}
