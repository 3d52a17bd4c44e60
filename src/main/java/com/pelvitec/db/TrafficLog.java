/*
 * Holds one traffic sample: its time, the bytes in each direction, and an idle flag.
 */
package com.pelvitec.db;

final class TrafficLog {
    long	timestamp;
    long	fromBytes;
    long	toBytes;
    boolean	onIdle;
}
