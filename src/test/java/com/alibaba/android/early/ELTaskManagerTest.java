/*
 * Drives the early-preload pipeline end to end. A JSON task list is given to the data parser's
 * preload, tasks go through the process-wide task manager to the registered download handler, and
 * completed answers go to the consume handler registered under each task's handlerId. Both tests
 * register handlers on the same singleton before preloading. The second test holds the completion
 * listeners itself, so it can control when each download finishes and watch what starts next.
 */
package com.alibaba.android.early;

import static org.junit.Assert.assertEquals;

import com.alibaba.android.early.adapter.ELConsumeHandler;
import com.alibaba.android.early.adapter.ELDownloadComplete;
import com.alibaba.android.early.adapter.ELDownloadHandler;
import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The download handlers here are fakes that either answer at once or keep the listener, so no
 * network is touched.
 */
@RunWith(RobolectricTestRunner.class)
public class ELTaskManagerTest {

    @Test
    public void preloadedGatewayAnswerIsHandedToTheConsumeHandler() throws Exception {
        List<String> consumed = new ArrayList<>();
        ELTaskManager.getInstance().registerDownloadHandler(new ELDownloadHandler() {
            @Override
            public void downloadMtopTask(ELMtopRequest request, ELDownloadComplete listener) {
                try {
                    // Completes synchronously with an object that echoes the request's apiName, so
                    // the consumed list shows which request each answer came from.
                    listener.downloadComplete(null, new JSONObject().put("api", request.toJsonObject().optString("apiName")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void downloadFileTask(ELFileRequest request, ELDownloadComplete listener) {
            }

            @Override
            public void downloadCdnTask(ELCdnRequest request, ELDownloadComplete listener) {
            }
        });
        ELTaskManager.getInstance().registerConsumeHandler(new ELConsumeHandler() {
            @Override
            public void setMtopObject(JSONObject object, ELMtopRequest request) {
                consumed.add(object.optString("api"));
            }

            @Override
            public void setCdnMtopObject(JSONObject object, ELCdnRequest request) {
            }

            @Override
            public void setFileObject(JSONObject object, ELFileRequest request) {
            }

            @Override
            public boolean containObjectForKey(ELRequest request) {
                // Returns false for every request, so no request is reported as already present.
                return false;
            }

            @Override
            public void clear() {
            }
        }, "home");

        // The second task names handlerId "nobody", for which no consume handler is registered, so
        // only "mtop.home.get" may reach the list.
        ELDataParser.getInstance().preload(RuntimeEnvironment.getApplication(),
                "{\"tasks\":[{\"handlerId\":\"home\",\"request\":{\"resourceType\":1,\"apiName\":\"mtop.home.get\",\"cacheAge\":60}},"
                        + "{\"handlerId\":\"nobody\",\"request\":{\"resourceType\":1,\"apiName\":\"mtop.other\"}}]}");

        assertEquals(List.of("mtop.home.get"), consumed);
    }

    @Test
    public void fileTaskOfUnknownTypeLeavesLaterTasksQueuedBehindTheRunningOne() throws Exception {
        List<String> started = new ArrayList<>();
        List<ELDownloadComplete> pending = new ArrayList<>();
        ELTaskManager.getInstance().registerDownloadHandler(new ELDownloadHandler() {
            @Override
            public void downloadMtopTask(ELMtopRequest request, ELDownloadComplete listener) {
                // Records the start and keeps the listener without completing, so this download
                // stays running until the test calls it.
                started.add(request.toJsonObject().optString("apiName"));
                pending.add(listener);
            }

            @Override
            public void downloadFileTask(ELFileRequest request, ELDownloadComplete listener) {
            }

            @Override
            public void downloadCdnTask(ELCdnRequest request, ELDownloadComplete listener) {
            }
        });
        ELTaskManager.getInstance().registerConsumeHandler(new ELConsumeHandler() {
            @Override
            public void setMtopObject(JSONObject object, ELMtopRequest request) {
            }

            @Override
            public void setCdnMtopObject(JSONObject object, ELCdnRequest request) {
            }

            @Override
            public void setFileObject(JSONObject object, ELFileRequest request) {
            }

            @Override
            public boolean containObjectForKey(ELRequest request) {
                return false;
            }

            @Override
            public void clear() {
            }
        }, "detail");

        // The resourceType 3 task with a url, at priority 0, is the file task of unknown type from
        // the test name. The mtop task follows it at priority 1.
        ELDataParser.getInstance().preload(RuntimeEnvironment.getApplication(),
                "{\"tasks\":[{\"handlerId\":\"detail\",\"priority\":0,\"request\":{\"resourceType\":3,\"url\":\"https://cdn.example/a.pdf\"}},"
                        + "{\"handlerId\":\"detail\",\"priority\":1,\"request\":{\"resourceType\":1,\"apiName\":\"mtop.detail.get\"}}]}");
        // A second preload adds "mtop.detail.more" while "mtop.detail.get" is still held open.
        ELDataParser.getInstance().preload(RuntimeEnvironment.getApplication(),
                "{\"tasks\":[{\"handlerId\":\"detail\",\"request\":{\"resourceType\":1,\"apiName\":\"mtop.detail.more\"}}]}");
        // Only one mtop request has started, so the later task waits behind the running one rather
        // than starting alongside it.
        assertEquals(List.of("mtop.detail.get"), started);

        // Completing the first held download releases the queued one, which then starts and adds
        // its listener as pending.get(1).
        pending.get(0).downloadComplete(null, null);
        assertEquals(List.of("mtop.detail.get", "mtop.detail.more"), started);
        // The last held task is completed too, leaving no download pending in the shared manager.
        pending.get(1).downloadComplete(null, null);
    }
}
