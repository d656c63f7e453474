/*
 * Maintains one WebSocket channel to a remote debugging endpoint. Outgoing commands and responses
 * go through a single send thread. Replies are matched to their commands by numeric id through
 * pendingCallbacks, and incoming commands are passed to Inspector on a task pool. The socket is
 * created lazily by connect2, which every send calls, so a socket cleared by the close or error
 * callbacks is recreated on the next send. Each socket failure fails all pending callbacks, and
 * failures that continue for over five minutes with no incoming message disconnect the whole
 * session.
 */
package com.taobao.android.riverlogger.remote;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taobao.android.riverlogger.RVLRemoteConnectCallback;
import com.taobao.android.riverlogger.RVLRemoteInfo;
import com.taobao.android.riverlogger.inspector.Inspector;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteChannel {
    /**
     * One thread with an unbounded queue runs sends one at a time in submission order, so writes
     * and the connect2 calls they make do not overlap on this executor.
     */
    public final static ExecutorService sendExecutor = new ThreadPoolExecutor(
            1, 1,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "RiverLogger.Send_Channel_" + r.hashCode());
                }
            }
    );
    /**
     * A SynchronousQueue with no thread limit hands each task to an idle thread or starts a new
     * one, so a slow command handler never delays the next; surplus threads exit after 30 seconds
     * idle.
     */
    public final static ExecutorService taskExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS, new SynchronousQueue(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "RiverLogger.Task_Channel_" + r.hashCode());
                }
            });

    public interface RemoteCommandCallback {
        void finish(JSONObject result, int code, String msg);
    }

    /**
     * Used by sendResponse to copy only the "result" and "error" members of a handler's result
     * object.
     */
    public static final String[] RESULT_KEYS = new String[]{"result", "error"};
    public final AtomicInteger idCounter = new AtomicInteger(0);
    public final String url;
    public final RVLRemoteInfo.CommandFilter commandFilter;
    /**
     * Keyed by the id written into each command that has a callback; an entry leaves the map when
     * its reply arrives or when failPending runs.
     */
    public ConcurrentHashMap<Integer, RemoteCommandCallback> pendingCallbacks = new ConcurrentHashMap<>();
    public RemoteSocket socket;
    public RVLRemoteConnectCallback connectCallback;
    /**
     * Set when the socket is lost; together with lastReconnectTime it limits Inspector.onReconnect
     * to at most one call per 5000 ms.
     */
    public boolean reconnectPending = false;
    public long lastReconnectTime = 0;

    public RemoteChannel(@NonNull String url, @Nullable RVLRemoteInfo.CommandFilter commandFilter) {
        this.url = url;
        this.commandFilter = commandFilter;
        // The constructor opens the connection immediately, so a new channel starts connecting
        // before any send.
        this.connect2();
    }

    public void setConnectCallback(RVLRemoteConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void close() {
        if (this.socket != null) {
            this.socket.close();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the current socket, or creates and connects a new one when a close or error has
     * cleared it. After a drop at t=0, with the last notice at t=-2000, a reconnect at t=1000 is
     * only 3000 ms after that notice, so Inspector is not notified and the flag stays set. A later
     * drop and reconnect at t=7000 then notifies it.
     */
    public final RemoteSocket connect2() {
        if (socket == null) {
            socket = new RemoteSocket(URI.create(url), new WebSocketCallback() {
                @Override
                public void onSocketClose(int code, String reason) {
                    failPending(code, TextUtils.isEmpty(reason) ? "socket close" : reason);
                    // Close code 4040 ends the whole remote session rather than leaving the
                    // channel to reconnect.
                    if (code == 4040) {
                        RemoteConnector.disconnect("server close");
                    }
                    socket = null;
                    reconnectPending = true;
                }

                @Override
                public void onSocketError(String msg) {
                    failPending(-1, TextUtils.isEmpty(msg) ? "socket error" : msg);
                    socket = null;
                    reconnectPending = true;
                }

                @Override
                public void onSocketMessage(String message) {
                    handleMessage(message);
                }

                @Override
                public void onSocketOpen() {
                    // The connect callback reports only the first successful open and is then
                    // cleared, so later reconnects do not report again.
                    if (connectCallback != null) {
                        connectCallback.finish(true, null);
                        connectCallback = null;
                    }
                }
            });
            this.socket.connect();
            if (reconnectPending && System.currentTimeMillis() - lastReconnectTime > 5000) {
                reconnectPending = false;
                lastReconnectTime = System.currentTimeMillis();
                Inspector.onReconnect();
            }
        }
        return socket;
    }

    /**
     * Compare-and-set loop that returns a fresh id on each call, starting at 1.
     */
    public final int nextId() {
        for (; ; ) {
            int current = idCounter.get();
            int next = current + 1;
            if (idCounter.compareAndSet(current, next))
                return next;
        }
    }

    /**
     * Zero means no failure is in progress; it is set at the first failure and reset by every
     * incoming message in handleMessage.
     */
    public long failureStartTime = 0;

    /**
     * If the first failure was at time t, a further failure after t+300000 ms disconnects the
     * session. Every pending callback is then finished with the given code and message.
     */
    public final void failPending(int errCode, String errMsg) {
        if (failureStartTime == 0) {
            failureStartTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - failureStartTime > 5 * 60 * 1000) {
                RemoteConnector.disconnect("continues failure");
            }
        }
        ConcurrentHashMap<Integer, RemoteCommandCallback> callbacks = pendingCallbacks;
        for (Integer key : callbacks.keySet()) {
            // Each callback is removed before it is called, so one finished here stays out of the
            // map.
            RemoteCommandCallback callback = callbacks.remove(key);
            if (callback != null) {
                callback.finish(null, errCode, errMsg);
            }
        }
    }

    /**
     * Every message, even one that does not parse, resets the failure timer. With an id of 0 or
     * more, a message that has a method is an incoming command and one without a method is a
     * reply. With no id, only "Dev.closeDebug" is acted on. Anything else is ignored.
     */
    public void handleMessage(String message) {
        failureStartTime = 0;
        final JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        final int id = json.optInt("id", -1);
        final String method = json.optString("method");

        if (id >= 0) {
            if (method.length() > 0) {  // process recv debug message
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A missing sessionId becomes null and missing params become an empty
                        // object; a null filter accepts every command.
                        String sessionId = json.optString("sessionId", null);
                        JSONObject params = json.optJSONObject("params");
                        if (params == null) {
                            params = new JSONObject();
                        }
                        if (commandFilter == null || commandFilter.filter(method, sessionId)) {
                            Inspector.handleCommand(method, id, sessionId, params);
                        }
                    }
                });
            } else {  // process send debug result
                final RemoteCommandCallback callback = pendingCallbacks.get(id);
                if (callback != null) {
                    pendingCallbacks.remove(id);
                    taskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // With an error member, the callback gets a null result and the error
                            // code, defaulting to 0; otherwise it gets code 0 and the result,
                            // which may be null.
                            JSONObject err = json.optJSONObject("error");
                            if (err == null) {
                                callback.finish(json.optJSONObject("result"), 0, null);
                            } else {
                                int code = err.optInt("code", 0);
                                String errorMsg = err.optString("message");
                                callback.finish(null, code, errorMsg);
                            }
                        }
                    });
                }
            }
        } else if (method.contentEquals("Dev.closeDebug")) {
            RemoteConnector.disconnect("server close");
        }
    }

    public void sendAsync(@NonNull final String message) {
        if (message == null) {
            return;
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendText(message);
            }
        });
    }

    /**
     * A null method or a command rejected by the filter is dropped without a trace, and its
     * callback is never called.
     */
    public void sendCommand(final String method, final String sessionId, final String params, final RemoteCommandCallback callback) {
        if (method == null || (commandFilter != null && !commandFilter.filter(method, sessionId))) {
            return;
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeCommand(method, sessionId, params, callback);
            }
        });
    }

    public void sendCommandWithParams(final String method, final String sessionId, final JSONObject params, final RemoteCommandCallback callback) {
        if (method == null || (commandFilter != null && !commandFilter.filter(method, sessionId))) {
            return;
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeCommand(method, sessionId, params == null ? null : params.toString(), callback);
            }
        });
    }

    public void sendText(String message) {
        // connect2 may create a new socket here; RemoteSocket buffers the text until that socket
        // is open.
        RemoteSocket s = connect2();
        if (s != null) {
            s.send(message);
        }
    }

    /**
     * A null result becomes {"result":{}}. Otherwise only the result and error keys are copied;
     * for example {"result":{"a":1},"x":2} with id 7 is sent as {"result":{"a":1},"id":7}. If a
     * JSONException occurs, nothing is sent.
     */
    public void sendResponse(final int id, @Nullable final String sessionId, @Nullable final JSONObject result) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response;
                    if (result == null) {
                        response = new JSONObject();
                        response.put("result", new JSONObject());
                    } else {
                        response = new JSONObject(result, RESULT_KEYS);
                    }
                    response.put("id", id);
                    if (sessionId != null) {
                        response.put("sessionId", sessionId);
                    }
                    sendText(response.toString());
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Builds the JSON text by hand, and params must already be JSON text. For method "A.b" with a
     * callback, no session, null params and id 3, the output is
     * {"method":"A.b","id":3,"params":{}}.
     */
    public final void writeCommand(String method, String sessionId, String params, RemoteCommandCallback callback) {
        StringBuilder builder = new StringBuilder(128);
        builder.append("{\"method\":\"").append(method).append('"');

        if (callback != null) {
            int id = nextId();
            builder.append(",\"id\":").append(id);
            // The callback is registered before the text is sent, so a fast reply always finds its
            // entry.
            pendingCallbacks.put(id, callback);
        }
        if (sessionId != null) {
            builder.append(",\"sessionId\":\"").append(sessionId).append('"');
        }
        if (params == null) {
            builder.append(",\"params\":{}");
        } else {
            builder.append(",\"params\":").append(params);
        }
        builder.append('}');
        String s = builder.toString();
        sendText(s);
    }
}
