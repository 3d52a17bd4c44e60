package com.pelvitec.util;

import java.util.HashMap;

/**
 * A serializable map from names to values, kept inside the transport settings.
 */
public class StringMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
