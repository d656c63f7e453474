/*
 * Turns a template address into template bytes for the DinamicX downloader. http and https
 * addresses are fetched over HttpURLConnection, any other text is decoded as Base64, and an empty
 * address yields an empty array. A network failure is tracked and gives null, while a decode
 * failure is tracked and gives an empty array, so callers see two different failure results.
 */
package com.alibaba.intl.android.freeblock.engine.dinamic.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.intl.android.freeblock.monitor.FreeBlockTracker;
import com.taobao.android.dinamicx.DinamicXEngine;
import com.taobao.android.dinamicx.template.download.IDXDownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.LogUtil;

/**
 * 用于下载模板
 */
public class DxMixDownloaderImpl implements IDXDownloader {
    @Override
    public byte[] download(String url) {
        byte[] bytes;
        if (TextUtils.isEmpty(url)) {
            // 下载链接为空，返回byte数组长度为0
            bytes = new byte[]{};
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // 从网络下载
            bytes = downloadTemplate(url);
        } else {
            // bae64模板
            bytes = decodeTemplate(url);
        }

        // Result is a zero-length array for empty input or bad Base64, null when the network fetch
        // throws, and otherwise the fetched or decoded bytes.
        return bytes;
    }

    /**
     * 下载模板
     */
    private byte[] downloadTemplate(String src) {
        if (TextUtils.isEmpty(src)) {
            LogUtil.e(src + "下载链接为空");
            return null;
        }

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(src);
            conn = (HttpURLConnection) url.openConnection();
            inputStream = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int len;
            // Copies the body in 2048-byte chunks until read returns -1 at end of stream. Example:
            // a 5000-byte body takes reads of 2048, 2048 and 904.
            byte[] tmp = new byte[1024 * 2];
            while ((len = bis.read(tmp)) != -1) {
                baos.write(tmp, 0, len);
            }

            byte[] bytes = baos.toByteArray();
            baos.flush();
            return bytes;
        } catch (Exception e) {
            DinamicXEngine.S();
            // Any exception, such as a malformed URL, a connection error or a status error thrown
            // by getInputStream, is reported with its message and falls through to the null
            // return.
            FreeBlockTracker.trackDXDownloadFailed(src, e.getMessage());
        } finally {
            // Runs on success and on failure alike: the connection is dropped first, then the
            // stream is closed and any close error is ignored.
            if (conn != null) {
                conn.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    private byte[] decodeTemplate(String base64Template) {
        byte[] bytes = null;
        try {
            // Flag 0 is Base64.DEFAULT, and malformed input throws IllegalArgumentException, which
            // the catch turns into an empty array.
            bytes = Base64.decode(base64Template, 0);
        } catch (Exception e) {
            FreeBlockTracker.trackDecodeFailed();
            bytes = new byte[]{};
        }
        return bytes;
    }
}
