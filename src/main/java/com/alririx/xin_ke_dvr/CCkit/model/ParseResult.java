package com.alririx.xin_ke_dvr.CCkit.model;

import java.util.ArrayList;

/**
 * What XmlPullParseUtil read from one device reply.
 */
public class ParseResult {

    /** Text of the reply's Status, null when it has none (a file listing). */
    public String status;
    /**
     * These are final and never null; the getters return the live lists, so callers change the
     * result itself.
     */
    private final ArrayList<MediaFile> videoList = new ArrayList<MediaFile>();
    private final ArrayList<MediaFile> photoList = new ArrayList<MediaFile>();

    public ArrayList<MediaFile> getVideoList() {
        return videoList;
    }

    public ArrayList<MediaFile> getPhotoList() {
        return photoList;
    }
}
