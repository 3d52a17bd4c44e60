/*
 * Public final class declaring no fields, methods or constants.
 */
package com.pelvitec.client.connection;

public final class ConnectionConstants {
}
