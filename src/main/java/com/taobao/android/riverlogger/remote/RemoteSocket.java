/*
 * WebSocket client that passes its open, close, error and non-empty text events to a
 * WebSocketCallback. Text sent before the connection is open is buffered in a queue and flushed in
 * order when it opens. For wss URIs it uses an SSL socket factory built from the platform's
 * default trust manager and cached in a static field.
 */
package com.taobao.android.riverlogger.remote;

import com.alipay.android.phone.mobilesdk.socketcraft.client.WebSocketClient;
import com.alipay.android.phone.mobilesdk.socketcraft.drafts.Draft_17;
import com.alipay.android.phone.mobilesdk.socketcraft.handshake.ServerHandshake;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RemoteSocket extends WebSocketClient {
    public static SSLSocketFactory sslSocketFactory;
    public final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    public final WebSocketCallback callback;

    public RemoteSocket(URI serverUri, WebSocketCallback callback) {
        super(serverUri, new Draft_17(), null, 60000);
        if ("wss".equals(serverUri.getScheme())) {
            setSslSocketFactory(obtainSslSocketFactory());
        }
        this.callback = callback;
    }

    /**
     * Built lazily; if one of the caught security exceptions occurs, the field stays null, null is
     * returned and the next call tries again. An IllegalStateException is raised when the default
     * trust managers are not exactly one X509TrustManager.
     */
    public static SSLSocketFactory obtainSslSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers: "
                            + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            }
        }
        return sslSocketFactory;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        callback.onSocketClose(code, reason);
    }

    @Override
    public void onError(Exception ex) {
        callback.onSocketError(ex.getMessage());
    }

    @Override
    public void onMessage(String message) {
        // Null or empty frames are dropped before reaching the callback.
        if (message != null && message.length() > 0) {
            callback.onSocketMessage(message);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Buffered messages are drained in FIFO order before onSocketOpen runs, so they go out
        // ahead of anything sent in response to the open.
        for (; ; ) {
            String msg = pendingMessages.poll();
            if (msg == null) {
                break;
            }
            super.send(msg);
        }

        callback.onSocketOpen();
    }

    @Override
    public void send(String text) {
        if (isOpen()) {
            try {
                super.send(text);
            } catch (OutOfMemoryError e) {
            }
        } else {
            pendingMessages.add(text);
            // The second check covers a socket that opened after the first check but had already
            // drained the queue in onOpen, which would otherwise strand the new message.
            if (isOpen()) {
                for (String msg; (msg = pendingMessages.poll()) != null; ) {
                    super.send(msg);
                }
            }
        }
    }
}
