// Stand-in for okhttplib's HttpInfo: the url and files of one request, made with HttpInfo.Builder() (replacement written from its callers here).
package com.okhttplib;

import com.okhttplib.bean.UploadFileInfo;

import java.util.ArrayList;
import java.util.List;

public class HttpInfo {

    final String url;
    final List<UploadFileInfo> uploadFiles;

    private HttpInfo(Builder b) {
        url = b.url;
        uploadFiles = b.uploadFiles;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private String url;
        private final List<UploadFileInfo> uploadFiles = new ArrayList<>();

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addUploadFile(UploadFileInfo file) {
            uploadFiles.add(file);
            return this;
        }

        public HttpInfo build() {
            return new HttpInfo(this);
        }
    }
}
