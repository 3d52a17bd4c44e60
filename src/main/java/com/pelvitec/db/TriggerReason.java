/*
 * Package-private enum naming eight trigger reasons; the constants carry no fields or behaviour.
 */
package com.pelvitec.db;

enum TriggerReason {
    NOT_AWARE,
    RADIO_UP,
    TIMER_EXPIRED,
    SCREEN_ON,
    USER_TERMINATED,
    SERVER_TERMINATED,
    APP_UNBLOCK,
    UNKNOWN
}
