/*
 * Performs the actual downloads for ELDownloadHandler inside jobs submitted through TaskFactory.
 * File and CDN requests open a connection to the URL and read the whole body into memory. The body
 * is reported as a JSONObject that maps the request's requestId to the body text. Mtop requests
 * are built and sent through HybridMtopHelper, and the reply is parsed as JSON. Results and errors
 * go to ELDownloadComplete from within the job. When no network is available, the call returns
 * without ever invoking the listener.
 */
package com.alibaba.android.intl.weex.early;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import anetwork.channel.Request;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.ParcelableInputStream;

import com.alibaba.android.early.adapter.ELDownloadComplete;
import com.alibaba.android.early.adapter.ELDownloadHandler;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELError;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import unnamed.AnetRequest;
import unnamed.HybridMtopHelper;
import unnamed.NetworkUtil;
import unnamed.SingleThreadContextRunner;

public class ELDownloadImpl implements ELDownloadHandler {

    public void doDownloadTask(String url, ELRequest r, ELDownloadComplete l) {
        // Without a network the listener is never called, so callers get no result and no error.
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }

        final ELRequest request = r ;
        final String serverUrl = url ;
        final ELDownloadComplete listener = l ;

        TaskFactory.forJob(new Callable(){

            @Override
            public Object call() throws Exception {
                try {
                    Request requestO = new AnetRequest(serverUrl);
                    requestO.setBizId("ELDownloadImpl");
                    SingleThreadContextRunner runner = new SingleThreadContextRunner(SourcingBase.getInstance().getApplicationContext());
                    Connection result = runner.getConnection(requestO, null);
                    byte[] buf = null;
                    if (listener != null) {
                        // Only status 200 with a stream counts as success. Any other outcome is
                        // reported as "result is null".
                        if (result != null && result.getInputStream() != null && result.getStatusCode() == 200) {
                            ParcelableInputStream inputStream = result.getInputStream();
                            // The stream's reported length is only the buffer's starting capacity;
                            // the loop reads until end of stream.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(result.getInputStream().length());
                            byte[] buffer = new byte[8196];
                            int len = 0;
                            try {
                                while ((len = inputStream.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }
                            } finally {
                                // The stream is closed even when a read throws; that exception is
                                // then reported by the outer catch.
                                inputStream.close();
                            }
                            buf = baos.toByteArray();
                        } else {
                            ELError error = new ELError();
                            error.errorMsg = "result is null";
                            listener.downloadComplete(error, null);
                            return null;
                        }
                    } else {
                        // With no listener the connection is still opened, but the body is neither
                        // read nor reported.
                        return null;
                    }

                    JSONObject jsonObject = new JSONObject();
                    // The bytes are decoded with the platform default charset.
                    jsonObject.put(request.requestId, new String(buf));
                    listener.downloadComplete(null, jsonObject);
                    return null;
                } catch (Exception e) {
                    if (listener != null) {
                        ELError error = new ELError();
                        error.errorMsg = e.getMessage();
                        listener.downloadComplete(error, null);
                    }
                }
                return null;
            }
        }).execute();

    }

    @Override
    public void downloadFileTask(ELFileRequest request, ELDownloadComplete listener) {
        // A null request or an empty URL returns silently, with no listener call.
        if ((request == null) || (TextUtils.isEmpty(request.url))) {
            return;
        }
        doDownloadTask(request.url, request, listener);
    }

    @Override
    public void downloadCdnTask(ELCdnRequest request, ELDownloadComplete listener) {
        if ((request == null) || (TextUtils.isEmpty(request.url))) {
            return;
        }
        doDownloadTask(request.url, request, listener);
    }

    @Override
    public void downloadMtopTask(final ELMtopRequest request, final ELDownloadComplete listener) {

        // Returns early without calling the listener when the request is null, the network is
        // down, or no listener is given.
        if (request == null || !NetworkUtil.isNetworkAvailable() || listener == null) {
            return;
        }

        try {
            TaskFactory.forJob(new Callable() {
                @Override
                public Object call() throws Exception {

                    try {
                        MtopRequestWrapper mtopRequestWrapper = HybridMtopHelper.buildRequest(request.toJsonObject());
                        String result = null;
                        if (mtopRequestWrapper != null) {
                            result = HybridMtopHelper.requestData(mtopRequestWrapper);
                        }

                        // A null request wrapper and an empty reply are both reported as "mtop
                        // response is null".
                        if (TextUtils.isEmpty(result)) {
                            ELError error = new ELError();
                            error.errorMsg = "mtop response is null";
                            listener.downloadComplete(error, null);
                            return null;
                        }

                        // A reply that is not a JSON object throws here and is reported as an
                        // error by the catch below.
                        listener.downloadComplete(null, new JSONObject(result));

                        return null;

                    } catch (Exception e) {
                        ELError error = new ELError();
                        error.errorMsg = e.getMessage();
                        listener.downloadComplete(error, null);
                        return null;
                    }
                }
            }).execute();
        } catch (Exception e) {
            ELError error = new ELError();
            error.errorMsg = e.getMessage();
            listener.downloadComplete(error, null);
        }
    }
}
