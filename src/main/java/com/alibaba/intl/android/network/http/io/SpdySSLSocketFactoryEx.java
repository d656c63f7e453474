/*
 * Adapts a TLS SSLSocketFactory, taken from an SSLContext initialized with the platform defaults,
 * to Apache HttpClient's LayeredSocketFactory. connectSocket reuses the given socket or creates
 * one, binds it when a local endpoint is asked for, connects within the connection timeout from
 * the params, then applies the read timeout. createSocket(Socket, ...) layers TLS over a
 * connection that is already open.
 */
package com.alibaba.intl.android.network.http.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 基于默认 TLS SSLContext 的 LayeredSocketFactory 实现
 */
public class SpdySSLSocketFactoryEx implements LayeredSocketFactory {

    private SSLContext        sslcontext;
    private SSLSocketFactory  socketFactory;

    public static SpdySSLSocketFactoryEx getSocketFactory(
                                                          X509TrustManager tm) {
        return new SpdySSLSocketFactoryEx(tm);
    }

    private SpdySSLSocketFactoryEx(X509TrustManager tm) {
        try {
            sslcontext = SSLContext.getInstance("TLS");
            // 使用默认的 KeyManager 和 TrustManager
            sslcontext.init(null, null, new SecureRandom());

            socketFactory = sslcontext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }
    }

    public Socket connectSocket(final Socket socket, final String host, final int port,
                                final InetAddress localAddress, final int localPort,
                                final HttpParams params) throws IOException, UnknownHostException,
                                                        ConnectTimeoutException {
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }

        // A socket passed in must already be an SSLSocket, otherwise the cast throws
        // ClassCastException.
        SSLSocket sock = (socket != null) ? (SSLSocket) socket : (SSLSocket) this.createSocket();
        try {

        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            int bindPort = localPort > 0 ? localPort : 0;

            InetSocketAddress isa = new InetSocketAddress(localAddress, bindPort);
            sock.bind(isa);
        }

        // Both values are in milliseconds. For Socket.connect and setSoTimeout, 0 means wait
        // without limit.
        int timeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // Blocks for up to timeout milliseconds. A timeout raises SocketTimeoutException, which
        // the IOException handler below catches.
        sock.connect(remoteAddress, timeout);
        sock.setSoTimeout(soTimeout);
        } catch (IOException e) {
            // Only a socket created in this method is closed on failure; a socket passed in by the
            // caller is left for the caller to handle.
            if (socket == null) {
                try {
                    sock.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
        return sock;
    }

    /**
     * 分层Socket
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                                                                                       UnknownHostException {
        // Wraps an already connected plain socket in TLS for the given host and port. autoClose
        // decides whether closing the TLS socket also closes the underlying one.
        return (SSLSocket) socketFactory.createSocket(socket, host, port,
            autoClose);
    }

    /**
     * 创建Socket
     */
    public Socket createSocket() throws IOException {
        return (SSLSocket) socketFactory.createSocket();
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return socketFactory;
    }

    /** @return true */
    public boolean isSecure(Socket socket) throws IllegalArgumentException {

        // Reports every socket as secure without examining it.
        return true;
    }

}
