// Stand-in for socketcraft's WebSocketClient (the maker's fork of a websocket client), over OkHttp's websocket:
// connect() opens the socket, callbacks arrive on OkHttp's reader thread, send() before open throws.
package com.alipay.android.phone.mobilesdk.socketcraft.client;

import com.alipay.android.phone.mobilesdk.socketcraft.drafts.Draft;
import com.alipay.android.phone.mobilesdk.socketcraft.handshake.ServerHandshake;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class WebSocketClient {
    private final URI uri;
    private final Map<String, String> headers;
    private final int connectTimeout;
    private SSLSocketFactory sslSocketFactory;
    private volatile WebSocket socket;
    private volatile boolean open;

    /**
     * The draft argument is not kept, since OkHttp's socket always speaks RFC 6455, whereas the
     * library's client does its handshake and framing by the draft it is given.
     */
    public WebSocketClient(URI serverUri, Draft draft, Map<String, String> httpHeaders, int connectTimeout) {
        this.uri = serverUri;
        this.headers = httpHeaders;
        this.connectTimeout = connectTimeout;
    }

    public void setSslSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }

    public void connect() {
        if (socket != null) {
            throw new IllegalStateException("WebSocketClient objects are not reuseable");
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        if (sslSocketFactory != null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((java.security.KeyStore) null);
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
            } catch (Exception e) {
                onError(e);
                return;
            }
        }
        Request.Builder request;
        try {
            request = new Request.Builder().url(uri.toString().replaceFirst("^ws", "http"));
        } catch (IllegalArgumentException e) {
            onError(e);
            return;
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                request.header(h.getKey(), h.getValue());
            }
        }
        socket = builder.build().newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, final Response response) {
                open = true;
                WebSocketClient.this.onOpen(new ServerHandshake() {
                    @Override
                    public short getHttpStatus() {
                        return (short) response.code();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                WebSocketClient.this.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                open = false;
                onClose(code, reason, true);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                boolean wasOpen = open;
                open = false;
                onError(t instanceof Exception ? (Exception) t : new Exception(t));
                if (wasOpen) {
                    onClose(1006, t.getMessage(), true);
                }
            }
        });
    }

    /**
     * onClose(1000, "", false) is called as soon as OkHttp accepts the close frame, not after the
     * server has answered the closing handshake as in the library.
     */
    public void close() {
        WebSocket s = socket;
        if (s != null && s.close(1000, null)) {
            open = false;
            onClose(1000, "", false);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void send(String text) {
        if (!open) {
            throw new IllegalStateException("websocket is not open");
        }
        socket.send(text);
    }

    public abstract void onOpen(ServerHandshake handshake);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);
}
