package com.alririx.xin_ke_dvr.common.utils;

import com.google.gson.Gson;

public class OTAUtil {

    /**
     * Reads the update server's answer (see UpdateInfo) and returns its first offer, or null when the
     * text is not such an answer, code is not "200" or there is no offer.
     */
    public static OTAItem parseJSONData(String json) {
        try {
            UpdateInfo info = new Gson().fromJson(json, UpdateInfo.class);
            // Empty text gives a null info, and a missing data gives a null list; both throw here
            // and end up in the catch.
            if (!"200".equals(info.code) || info.data.isEmpty()) {
                return null;
            }
            UpdateInfo.DataBean item = info.data.get(0);
            return new OTAItem(item.app_version, item.app_path);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
