package com.alririx.xin_ke_dvr.module.dvr_files.bean;

import com.alririx.xin_ke_dvr.common.utils.XmlToJson;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * Gson form of the cmd 3015 file list after XmlToJson when it holds several files:
 * {"LIST":{"ALLFile":[{"File":{"NAME":..,"FPATH":..,"SIZE":..}},..]}}. One file gives an object in
 * place of the array: see OneVideoListInfo.
 */
public class VideoListInfo {

    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    /**
     * Fills list with the files of a cmd 3015 reply that VideoList leaves out, last listed first:
     * the JPGs if photos, else the locked videos (FPATH with "RO").
     */
    public static void fill(String xml, boolean photos, List<Object> list) {
        // Cleared first, so an empty card or a reply with no file leaves the list empty.
        list.clear();
        String json = XmlToJson.convertXml2Json(xml).toString();
        // An empty card gives no File at all, which neither bean can parse.
        if (!json.contains("\"File\"")) {
            return;
        }
        // JSONObject.toString writes no spaces, so several files always show up as an array that
        // starts with [{"File".
        if (json.contains("[{\"File\"")) {
            for (LISTBean.ALLFileBean allFile : new Gson().fromJson(json, VideoListInfo.class).getLIST().getALLFile()) {
                add(allFile.getFile(), photos, list);
            }
        } else {
            add(new Gson().fromJson(json, OneVideoListInfo.class).getLIST().getALLFile().getFile(), photos, list);
        }
        // Both bean kinds are VideoListInfo FileBeans, the type readers take when this is true.
        VLCApplication.noOneFile = true;
        Collections.reverse(list);
    }

    private static void add(LISTBean.ALLFileBean.FileBean file, boolean photos, List<Object> list) {
        // Only "JPG" and "jpg" are matched, so a name with "Jpg" counts as a video.
        boolean isImage = file.getNAME().contains("JPG") || file.getNAME().contains("jpg");
        // Reads as photos ? isImage : (!isImage && RO); "RO" may appear anywhere in FPATH.
        if (photos ? isImage : !isImage && file.getFPATH().contains("RO")) {
            list.add(file);
        }
    }

    public static class LISTBean {

        private List<ALLFileBean> ALLFile;

        public List<ALLFileBean> getALLFile() {
            return ALLFile;
        }

        public static class ALLFileBean {

            private FileBean File;

            public FileBean getFile() {
                return File;
            }

            public static class FileBean {

                private String NAME;
                private String FPATH;
                /**
                 * Gson parses the numeric string that XmlToJson leaves into this int.
                 */
                private int SIZE;

                public String getNAME() {
                    return NAME;
                }

                public String getFPATH() {
                    return FPATH;
                }

                public int getSIZE() {
                    return SIZE;
                }
            }
        }
    }
}
