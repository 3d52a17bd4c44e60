/*
 * Maps single-bit block category flags to display labels, so that a flag word from a blocked
 * object becomes one readable category name in the blocked-data list.
 */
package com.pelvitec.vpnui.datablocking;

enum BlockCategory {
    ADS        (32, "Ads"),         // BLOCK_CATEGORY_ADS        (0x00000020),
    Tracker    (1073741824, "Tracker"),  // BLOCK_CATEGORY_TRACKER    (0x40000000),
    VIDEO      (4, "Video"),        // BLOCK_CATEGORY_VIDEO      (0x00000004),
    AUDIO      (16, "Audio"),       // BLOCK_CATEGORY_AUDIO      16 //0x00000010
    IMAGE      (8, "Image"),        // BLOCK_CATEGORY_IMAGE      8//0x00000008
    APK        (64, "Apk"),         // BLOCK_CATEGORY_APK        64//0x00000040
    BACKGROUND (2, "Background");   // BLOCK_CATEGORY_BACKGROUND 2//0x00000002
    
    int flag;
    String label;
    
    BlockCategory(int flag, String label) {
        this.flag = flag;
        this.label = label;
    }
    
    /**
     * Returns the label of the first category in declaration order whose bit is set. With flags
     * 0x24 (the Ads and Video bits), ADS is checked first, so the result is "Ads". A value that
     * matches no bit, including 0, gives "Unknown".
     */
    static String labelForFlags(int flags) {
        String result = null;
        for (BlockCategory category : BlockCategory.values()) {
            if ((category.flag & flags) != 0) {
                result = category.label;
                break;
            }
        }
        if (result == null) {
            result = "Unknown";
        }
        return result;
    }
}
