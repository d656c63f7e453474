package com.alibaba.im.common.message;

import java.util.Map;

/**
 * Progress and end of the upload of a message's file: the percent done, an error (code and text), or
 * the address of the uploaded file with extra fields (e.g. its md5).
 */
public interface FileUpdateListener {

    void onProgress(int percent);

    void onError(String errorCode, String errorMsg);

    void onFinish(String url, Map<String, String> ext);
}
