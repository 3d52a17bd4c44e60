/*
 * Holds the shared QoeStore, created when this class is first initialized.
 */
package com.pelvitec.asimov.ocengine.qoe;

final class QoeStoreHolder {
	static final QoeStore INSTANCE = new QoeStore((byte) 0);
}
