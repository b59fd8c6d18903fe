package com.alririx.xin_ke_dvr.common.constant;

/**
 * Holds values set while the app runs, not compile-time constants.
 */
public class Constant {

    /** Local folder of the firmware file, with a trailing slash; set by UpgradeActivity. */
    public static String BIN_DIR;
}
