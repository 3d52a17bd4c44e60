/*
 * Runnable posted by AppDetailChangeListener that passes the activity and its packageName, read
 * when it runs rather than when it was posted, to AppDetailActivity.access$3100.
 */
package com.pelvitec.vpnui.profilingNprivacy;

final class AppDetailRefreshRunnable
  implements Runnable
{
  final AppDetailChangeListener listener;

  AppDetailRefreshRunnable(AppDetailChangeListener paramAppDetailChangeListener)
  {
    listener = paramAppDetailChangeListener;
  }

  @Override
  public final void run()
  {
    AppDetailActivity.access$3100(listener.activity, listener.activity.packageName);
  }
}
