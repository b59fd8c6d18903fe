/*
 * Immutable pair that OTAUtil.parseJSONData builds from the first offer's app_version and
 * app_path; a field the server omits stays null.
 */
package com.alririx.xin_ke_dvr.common.utils;

/** One firmware offer: its version and download URL. */
public class OTAItem {

    private final String fwVersion;
    private final String fwUrl;

    public OTAItem(String fwVersion, String fwUrl) {
        this.fwVersion = fwVersion;
        this.fwUrl = fwUrl;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public String getFWUrl() {
        return fwUrl;
    }
}
