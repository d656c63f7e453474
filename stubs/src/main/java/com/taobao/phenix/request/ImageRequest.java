// Stand-in for the Phenix image SDK: one request's url and loader extras.
package com.taobao.phenix.request;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest {

    private final String url;
    private final Map<String, String> loaderExtras = new HashMap<>();

    public ImageRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getLoaderExtras() {
        return loaderExtras;
    }
}
