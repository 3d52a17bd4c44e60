package com.pelvitec.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.util.List;

/**
 * Looks through installed Android packages, using the application context's package manager, for
 * ones that request the Samsung push provider permission. It can check every installed package or
 * one named sender. Both methods skip the push service package itself. They return false when
 * nothing matches or when a package lookup fails.
 */
public class SamsungPushDetector
{
	private static final TaggedLogger logger = TaggedLogger
			.getInstance(SamsungPushDetector.class);

	/**
	 * Searches all installed packages, except the Samsung push service
	 * itself, for one that requests the Samsung push provider permission.
	 * 
	 * @return true if such a package was found
	 */
	public static boolean hasSamsungPushPermissionInstalled()
	{
		PackageManager pm = AppContext.appContext.getPackageManager();
		List<PackageInfo> installedApps = pm.getInstalledPackages(0);
		try
		{
			// Each package is fetched again with GET_PERMISSIONS because the list was loaded with
			// flags 0, which leaves requestedPermissions unset. A NameNotFoundException for any
			// one package, such as one removed during the scan, ends the whole scan with false.
			for (PackageInfo app : installedApps)
			{
				PackageInfo info = pm.getPackageInfo(app.packageName,
						PackageManager.GET_PERMISSIONS);
				String permissions[] = info.requestedPermissions;
				if (!app.packageName.equals("com.sec.spp.push")
						&& permissions != null)
				{
					for (int i = 0; i < permissions.length; i++)
					{
						if (permissions[i]
								.equals("com.sec.spp.permission.PUSH_SERVICE_PROVIDER"))
						{
							logger
									.debug("found package:"
											+ app.packageName
											+ " contains samsung spp push permission: "
											+ permissions[i]);
							return true;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			if (TaggedLogger.isErrorEnabled())
			{
				logger.errorWithThrowable("NameNotFoundException exception: ",
						e);
			}
		}
		return false;
	}

	public static boolean hasSamsungPushPermission(String sender)
	{
		PackageManager pm = AppContext.appContext.getPackageManager();
		try
		{
			PackageInfo info = pm.getPackageInfo(sender,
					PackageManager.GET_PERMISSIONS);
			String permissions[] = info.requestedPermissions;
			// A package that requests no permissions has a null array, which this check keeps out
			// of the loop. An unknown sender name is caught below and gives false.
			if (!sender.equals("com.sec.spp.push") && permissions != null)
			{
				for (int i = 0; i < permissions.length; i++)
				{
					if (permissions[i]
							.equals("com.sec.spp.permission.PUSH_SERVICE_PROVIDER"))
					{
						logger.debug("found package:" + sender
								+ " contains samsung spp push permission: "
								+ permissions[i]);
						return true;
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e)
		{
			if (TaggedLogger.isErrorEnabled())
			{
				logger.errorWithThrowable("NameNotFoundException exception: ",
						e);
			}
		}
		return false;
	}
}
