// Stand-in gateway (stubs.gateway): the PC's own link. The app opens a PC's remote-control socket as
// wss://<gateway host>/ws/rc/app (WsUrlBuilder.buildRcWsUrl), so the agent socket (WsServer) also speaks
// TLS on its port: a connection that opens with a TLS handshake is served over TLS, with a certificate
// for 127.0.0.1 and localhost made at run time (keytool) the first time one is needed. A client trusts
// it the way a device trusts an installed CA: through the trust store at trustStore() (the tests' shared
// start, SandboxChat.start, installs it as the JVM's javax.net.ssl.trustStore before the app builds its
// clients, and leaves it: the runtime's PC client, built once, keeps the trust it was built with).
package stubs.gateway;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PcLink {
    /** The password of the key store and of the trust store. */
    public static final String PASSWORD = "pc-link";
    private static final String ALIAS = "pc-link";
    /** The first byte of a TLS record that carries a handshake (the ClientHello). */
    private static final int TLS_HANDSHAKE = 0x16;

    private static KeyStore keyStore;
    private static SSLSocketFactory serverFactory;
    private static Path trustStore;

    /**
     * The socket to serve [raw] on: a TLS one when the peer opened with a TLS handshake, else [raw]
     * itself with its first byte put back into [head].
     */
    Socket accept(Socket raw, PushbackInputStream head) throws IOException {
        int first = head.read();
        if (first < 0) {
            throw new EOFException();
        }
        if (first != TLS_HANDSHAKE) {
            head.unread(first);
            return raw;
        }
        head.unread(first);
        SSLSocket tls = (SSLSocket) factory().createSocket(new Replay(raw, head), "127.0.0.1", raw.getPort(), true);
        tls.setUseClientMode(false);
        return tls;
    }

    /** The accepted socket, read through the stream its first byte was put back into (TLS is layered on it). */
    private static final class Replay extends Socket {
        private final Socket raw;
        private final InputStream head;

        Replay(Socket raw, InputStream head) {
            this.raw = raw;
            this.head = head;
        }

        @Override public InputStream getInputStream() { return head; }
        @Override public OutputStream getOutputStream() throws IOException { return raw.getOutputStream(); }
        @Override public synchronized void close() throws IOException { raw.close(); }
        @Override public boolean isConnected() { return raw.isConnected(); }
        @Override public boolean isClosed() { return raw.isClosed(); }
        @Override public boolean isBound() { return raw.isBound(); }
        @Override public boolean isInputShutdown() { return raw.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return raw.isOutputShutdown(); }
        @Override public void shutdownInput() throws IOException { raw.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { raw.shutdownOutput(); }
        @Override public java.net.InetAddress getInetAddress() { return raw.getInetAddress(); }
        @Override public java.net.InetAddress getLocalAddress() { return raw.getLocalAddress(); }
        @Override public int getPort() { return raw.getPort(); }
        @Override public int getLocalPort() { return raw.getLocalPort(); }
        @Override public java.net.SocketAddress getRemoteSocketAddress() { return raw.getRemoteSocketAddress(); }
        @Override public java.net.SocketAddress getLocalSocketAddress() { return raw.getLocalSocketAddress(); }
        @Override public synchronized int getSoTimeout() throws java.net.SocketException { return raw.getSoTimeout(); }
        @Override public synchronized void setSoTimeout(int timeout) throws java.net.SocketException { raw.setSoTimeout(timeout); }
        @Override public boolean getTcpNoDelay() throws java.net.SocketException { return raw.getTcpNoDelay(); }
        @Override public void setTcpNoDelay(boolean on) throws java.net.SocketException { raw.setTcpNoDelay(on); }
        @Override public boolean getKeepAlive() throws java.net.SocketException { return raw.getKeepAlive(); }
        @Override public void setKeepAlive(boolean on) throws java.net.SocketException { raw.setKeepAlive(on); }
        @Override public int getSoLinger() throws java.net.SocketException { return raw.getSoLinger(); }
        @Override public void setSoLinger(boolean on, int linger) throws java.net.SocketException { raw.setSoLinger(on, linger); }
    }

    /** The trust store (PKCS12, password PASSWORD) holding the certificate the TLS side shows. */
    public static synchronized String trustStore() throws IOException {
        make();
        return trustStore.toString();
    }

    /**
     * The server side's socket factory, made when the first TLS peer comes (not with the certificate): under
     * Robolectric Conscrypt becomes the first provider only once a test runs, and beside it the JDK's own TLS
     * (SunJSSE) cannot start (its class initialisation fails in the sandbox), so the server is Conscrypt's when
     * Conscrypt is there, else the JDK's.
     */
    private static synchronized SSLSocketFactory factory() throws IOException {
        make();
        if (serverFactory == null) {
            try {
                Provider conscrypt = Security.getProvider("Conscrypt");
                KeyManagerFactory keyManagers = conscrypt != null ? KeyManagerFactory.getInstance("PKIX", conscrypt)
                        : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, PASSWORD.toCharArray());
                SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), null, null);
                serverFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return serverFactory;
    }

    private static void make() throws IOException {
        if (trustStore != null) {
            return;
        }
        Path dir = Files.createTempDirectory("pc-link");
        Path keyPath = dir.resolve("pc-link.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC",
                "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyPath.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes());
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyPath)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
            Path trustPath = dir.resolve("trust.p12");
            try (OutputStream out = Files.newOutputStream(trustPath)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            for (Path file : new Path[]{dir, keyPath, trustPath}) {
                file.toFile().deleteOnExit();
            }
            keyStore = keys;
            trustStore = trustPath;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
