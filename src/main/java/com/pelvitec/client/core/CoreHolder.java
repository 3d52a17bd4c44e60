/*
 * Creates the single ClientEngine on first access; class initialisation makes this thread-safe.
 */
package com.pelvitec.client.core;

final class CoreHolder {
	static final ClientEngine instance = new ClientEngine();
}
