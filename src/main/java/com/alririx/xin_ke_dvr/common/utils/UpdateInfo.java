package com.alririx.xin_ke_dvr.common.utils;

import java.util.List;

/**
 * Gson bean of the update server's answer: {"code":"200","data":[{"name":..,"app_version":..,"app_path":..}]}.
 */
public class UpdateInfo {

    /**
     * Gson maps fields to JSON keys by name, so these names must not be renamed; code is compared
     * as text.
     */
    public String code;
    public List<DataBean> data;

    public static class DataBean {
        public String name;
        public String app_version;
        public String app_path;
    }
}
