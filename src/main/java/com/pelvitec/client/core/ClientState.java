/*
 * Stores client flags in PreferenceStore under fixed keys and compares the stored app and OS
 * versions with the current ones. checkClientVersion and checkOsVersion each store the new version
 * and set profile_update_needed whenever it differs from the stored value, including when nothing
 * was stored before; only the debug log is limited to a real change from an earlier version.
 * ClientEngine.sendProfileUpdate reads the flag, and ProfileUpdateTask clears it after a
 * successful send.
 */
package com.pelvitec.client.core;

import android.os.Build;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.CodecUtils;

public class ClientState {
    private static final TaggedLogger log = TaggedLogger.getInstance(ClientState.class);

    public static void checkClientVersion() {
        // If the package lookup fails this is "unknown", which is then stored and compared like
        // any other version string.
        String newVersion = AppContext.getVersionName();
        String oldVersion = PreferenceStore.getString("binary_version", "");
        if (!oldVersion.equals(newVersion)) {
            PreferenceStore.putString("binary_version", newVersion);
            if (!CodecUtils.isEmpty(oldVersion)) {
                if (TaggedLogger.isDebugEnabled()) log.debug("Client version change detected, new version " + newVersion);
            }
            setProfileUpdateNeeded(true);
        }
    }

    public static void setProfileUpdateNeeded(boolean flag) {
        PreferenceStore.putBoolean("profile_update_needed", flag);
    }

    public static void checkOsVersion() {
        // Build.VERSION.RELEASE is the user-visible OS release string, so only a change to that
        // string triggers a profile update.
        String newVersion = Build.VERSION.RELEASE;
        String oldVersion = PreferenceStore.getString("os_build_version", "");
        if (!oldVersion.equals(newVersion)) {
            PreferenceStore.putString("os_build_version", newVersion);
            if (!CodecUtils.isEmpty(oldVersion)) {
                if (TaggedLogger.isDebugEnabled()) log.debug("OS version change detected, new version " + newVersion);
            }
            setProfileUpdateNeeded(true);
        }
    }

    public static void setStopByExternalCmd(boolean flag) {
        PreferenceStore.putBoolean("stop_by_external_cmd", flag);
    }

    public static boolean isProfileUpdateNeeded() {
        return PreferenceStore.getBoolean("profile_update_needed");
    }

    public static void clearConfigurationUpdate() {
        PreferenceStore.putBoolean("configuration_update_needed", false);
    }

    public static boolean isConfigurationUpdateNeeded() {
        return PreferenceStore.getBoolean("configuration_update_needed");
    }

    public static boolean isStoppedByExternalCmd() {
        return PreferenceStore.getBoolean("stop_by_external_cmd");
    }
}
