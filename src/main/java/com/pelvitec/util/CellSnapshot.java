/*
 * Mutable holder for one reading of cell and operator data. Both strings start empty and the cell
 * list starts null.
 */
package com.pelvitec.util;

import android.telephony.CellInfo;

import java.util.List;

@SuppressWarnings({"ClassTooDeepInInheritanceTree", "WeakerAccess", "WeakerAccess"})
final class CellSnapshot {
	CellSnapshot() {
		super();

        this.operatorName = "";
        this.operatorCode = "";
		this.cellInfos = null;
 	}

	int rssi;

	int cellId;

	int lac;

	int psc;

	int networkType;

	String operatorName;

	String operatorCode;
	
	List<CellInfo> cellInfos;
}
