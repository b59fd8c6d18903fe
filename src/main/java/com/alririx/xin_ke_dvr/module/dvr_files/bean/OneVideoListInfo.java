package com.alririx.xin_ke_dvr.module.dvr_files.bean;

/**
 * Gson form of the cmd 3015 file list after XmlToJson when it holds one file, so ALLFile is an
 * object and not an array: {"LIST":{"ALLFile":{"File":{"NAME":..,"FPATH":..,"SIZE":..}}}}.
 */
public class OneVideoListInfo {

    /**
     * Gson maps fields by name, so these upper-case names must match the keys exactly.
     */
    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {

        /**
         * Here an object: Gson fails on an array, which is why fill picks the bean by the text.
         */
        private ALLFileBean ALLFile;

        public ALLFileBean getALLFile() {
            return ALLFile;
        }

        public static class ALLFileBean {

            private FileBean File;

            public FileBean getFile() {
                return File;
            }

            /** The same fields as in a longer list, so either kind reads as a VideoListInfo one. */
            public static class FileBean extends VideoListInfo.LISTBean.ALLFileBean.FileBean {
            }
        }
    }
}
