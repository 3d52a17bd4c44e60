/*
 * Serializable definition that can be set by key and exported as an IntKeyedMap.
 */
package com.pelvitec.handler;

import com.pelvitec.util.IntKeyedMap;

import java.io.Serializable;

public interface Definition extends Serializable {

	IntKeyedMap toBundle();
	
	public void setValue(String key, Object value);
}
