/*
 * Public final class with no members beyond its own type.
 */
package com.pelvitec.db;

public final class EmptyMarker {};
