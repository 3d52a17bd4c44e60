/*
 * Radio states tracked by the task manager: UNDEFINED until the first report, then RADIO_UP or
 * RADIO_DOWN.
 */
package com.pelvitec.client.core.task;

enum RadioState {
    UNDEFINED, RADIO_UP, RADIO_DOWN,    
}
