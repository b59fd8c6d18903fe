package com.alririx.xin_ke_dvr.CCkit.model;

import android.graphics.Bitmap;

/**
 * A video or photo, on the device or on the phone, or a date header row of a list.
 */
public class MediaFile {

    /** Row type: 0 video, 1 photo, 5 date header, -1 marker "no more files". */
    public int flag;
    /**
     * File name without folder, as given in NAME.
     */
    public String name;
    /** Local file name a device video is saved under: yyyyMMddHHmmss_ + name. */
    public String fullName;
    /** Device path, e.g. A:\CARDV\MOVIE\x.MOV. */
    public String fPath;
    /** URL of a device file, or absolute path of a phone file. */
    public String path;
    /** Size in MB. */
    public float size;
    /**
     * size with two decimals and " MB", for example 50.00 MB.
     */
    public String sizeFormat;
    /** yyyy/MM/dd */
    public String date;
    /** HH:mm:ss */
    public String time;
    /** "1" locked, "0" not. */
    public String attr;
    public boolean lock;
    public boolean select;
    public boolean isToday;
    public Bitmap bitmap;
    public int position;
    /** mm:ss */
    public String duration;
    /** WxH */
    public String resolution;
}
