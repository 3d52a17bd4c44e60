/*
 * Definition named oauth whose bundle adds CLIENT_SECRET only when client_secret is set, while
 * TOKEN_SECRET is always put, holding getValue's null when token_secret is unset.
 */
package com.pelvitec.handler.oauth;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.handler.ContentHandlerDefinition;
import com.pelvitec.util.IntKeyedMap;

public final class OAuthDefinition extends ContentHandlerDefinition {
	public OAuthDefinition() {
		super("oauth");
	}
	
	public final IntKeyedMap toBundle() {
		IntKeyedMap b = super.toBundle();
		
		if (hasValue("client_secret")) {
			b.put(ParamKeys.CLIENT_SECRET, getValue("client_secret"));
		}
		b.put(ParamKeys.TOKEN_SECRET, getValue("token_secret"));
		
		return b;
	}
}
