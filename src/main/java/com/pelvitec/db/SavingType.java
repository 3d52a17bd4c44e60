package com.pelvitec.db;

/**
 * The saving scenario.
 */
public enum SavingType {
    /**
     * Selects the formula in calculateSavedMs. A value without a case there adds nothing.
     */
    GCMOffload, GCMOffload_EXT, PSC, Clumping, SYN_KA
}
