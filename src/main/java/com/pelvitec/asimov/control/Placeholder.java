/*
 * Empty final class declaring no fields, constructors or methods.
 */
package com.pelvitec.asimov.control;

public final class Placeholder
{
}
