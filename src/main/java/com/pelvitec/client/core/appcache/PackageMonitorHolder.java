/*
 * Holds the single PackageMonitor, which is created when this class is first initialized.
 */
package com.pelvitec.client.core.appcache;

final class PackageMonitorHolder
{
    public final static PackageMonitor INSTANCE = new PackageMonitor();

    private PackageMonitorHolder()
    {
    }
}
