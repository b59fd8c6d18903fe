// Stand-in for okhttplib's UploadFileInfo: one file of a multipart upload with its form field and progress callback (replacement written from its callers here).
package com.okhttplib.bean;

import com.okhttplib.callback.ProgressCallback;

public class UploadFileInfo {

    private String interfaceParamName;
    private String filePathWithName;
    private ProgressCallback progressCallback;

    public UploadFileInfo setInterfaceParamName(String name) {
        interfaceParamName = name;
        return this;
    }

    public UploadFileInfo setFilePathWithName(String path) {
        filePathWithName = path;
        return this;
    }

    public UploadFileInfo setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
        return this;
    }

    public String getInterfaceParamName() {
        return interfaceParamName;
    }

    public String getFilePathWithName() {
        return filePathWithName;
    }

    public ProgressCallback getProgressCallback() {
        return progressCallback;
    }
}
