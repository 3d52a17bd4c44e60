package com.pelvitec.util;

import java.io.Serializable;

/**
 * A value that holds JSON text and is written out as it is.
 */
public class JsonRaw implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String json;

	public JsonRaw(String json) {
		this.json = json;
	}

	public void appendTo(StringBuffer sb) {
		sb.append(json);
	}
}
