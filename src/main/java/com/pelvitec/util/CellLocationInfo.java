package com.pelvitec.util;

/**
 * Cell id, area code and radio type of the serving cell. Unknown values stay -1 and the radio
 * type stays empty.
 */
final class CellLocationInfo {

    int cellId = -1;

    int lac = -1;

    String radioType = "";

    /**
     * The byte argument is ignored.
     */
    CellLocationInfo(final byte unused) {
    }
}
