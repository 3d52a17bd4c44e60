/*
 * Empty marker interface with no methods.
 */
package com.pelvitec.io;

public interface Marker { }
