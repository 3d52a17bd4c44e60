/*
 * Package-private holder for an event code and status at a timestamp.
 */
package com.pelvitec.db;

final class PowerEvent {
	long timestamp;
	int event;
	int status;
	TriState connIdle;
	TriState idle;
}
