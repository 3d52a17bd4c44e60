/*
 * A value holder for a package name with an optional version name and code. Equality and hashing
 * use all three fields, while ordering uses the name and then the code.
 */
package com.pelvitec.client.core.appcache;

final public class AppInfo implements Comparable
{
    private final String packageName;
    private String       versionName;
    private int          versionCode;

    public AppInfo(final String packageName)
    {
        this(packageName, null, 0);
    }

    public AppInfo(final String packageName, final String versionName, final int versionCode)
    {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    final public String getPackageName()
    {
        return packageName;
    }

    final public void setVersionCode(final int versionCode)
    {
        this.versionCode = versionCode;
    }

    final public void setVersionName(final String versionName)
    {
        this.versionName = versionName;
    }

    final public int getVersionCode()
    {
        return versionCode;
    }

    @Override
    final public int compareTo(final Object obj)
    {
        final AppInfo application = (AppInfo) obj;
        // Throws ClassCastException when the argument is not an AppInfo, and NullPointerException
        // when either package name is null.
        int result = this.packageName.compareTo(application.packageName);

        if (result == 0)
        {
            // Example: the same name with codes 5 and 3 gives 2, so the first object sorts after
            // the second. versionName is not compared, so two objects that differ only there
            // compare as 0 but are not equal.
            result = this.versionCode - application.versionCode;
        }

        return result;
    }

    @Override
    final public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }
        final AppInfo other = (AppInfo) obj;
        // Two null package names count as equal here.
        if (packageName == null)
        {
            if (other.packageName != null)
            {
                return false;
            }
        }
        else if (!packageName.equals(other.packageName))
        {
            return false;
        }
        if (versionCode != other.versionCode)
        {
            return false;
        }
        if (versionName == null)
        {
            if (other.versionName != null)
            {
                return false;
            }
        }
        else if (!versionName.equals(other.versionName))
        {
            return false;
        }
        return true;
    }

    @Override
    final public int hashCode()
    {
        // Example: with packageName null, versionCode 2 and versionName null, the result is
        // (31*(31*1+0)+2)*31+0 = 29853.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        result = prime * result + versionCode;
        result = prime * result + ((versionName == null) ? 0 : versionName.hashCode());
        return result;
    }

    @Override
    final public String toString()
    {
        final StringBuilder builder = new StringBuilder(47);
        builder.append("UserApp [packageName=").append(packageName);
        builder.append(", versionName=").append(versionName);
        builder.append(", versionCode=").append(versionCode);
        builder.append("]");
        return builder.toString();
    }
}
