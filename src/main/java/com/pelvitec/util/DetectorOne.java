package com.pelvitec.util;

import android.os.Build;

/**
 * True when the system image is signed with test keys, as custom and rooted builds usually are.
 */
final class DetectorOne implements Detector {

    DetectorOne() {
    }

    @Override
    public final boolean check() {
        final String tags = Build.TAGS;
        return (null != tags && tags.contains("test-keys"));
    }
}
