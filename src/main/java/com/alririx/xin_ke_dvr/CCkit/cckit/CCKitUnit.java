package com.alririx.xin_ke_dvr.CCkit.cckit;

/**
 * Phone folders for files downloaded from the device, set by CCKit.init (absolute, no trailing
 * separator).
 */
public class CCKitUnit {

    /**
     * Both are null until CCKit.init runs.
     */
    public static String PHOTO_DIR;
    public static String VIDEO_DIR;
}
