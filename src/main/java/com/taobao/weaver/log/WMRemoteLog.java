/*
 * Collects log entries in a static in-memory queue and POSTs them every second as a JSON array to
 * a remote server that must first be verified. verifyRemoteServer does a GET handshake with a
 * random client id. It checks that the response, decrypted with the embedded certificate's public
 * key, matches a SHA-256 over the current GMT minute, the client id and the server-issued id. On
 * success the write URL is kept in memory and in SharedPreferences. enqueueLog adds entries under
 * lock and, on first use, starts a timer that calls uploadLogs; uploadLogs discards the queue
 * while no address is known and forgets the address after any non-200 reply.
 */
package com.taobao.weaver.log;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class WMRemoteLog {
    public static Object lock = new Object();
    /**
     * Entries waiting for upload; created by the first enqueueLog and changed only while holding
     * lock.
     */
    public static ArrayList<JSONObject> pendingLogs;
    /**
     * Created by the first enqueueLog and reused afterwards, so a single timer thread does all
     * uploads.
     */
    public static Timer flushTimer;
    /**
     * Set by verifyRemoteServer; until then getPrefs returns null, so no address can be read from
     * or saved to preferences.
     */
    public static Application application;
    /**
     * In-memory write URL; when set it takes precedence over the value persisted in preferences.
     */
    public static String serverAddress;
    /**
     * Preference key for the persisted address; the preferences file uses the same literal as its
     * name.
     */
    public static String serverAddressKey = "remoteServerAddress";
    public static String publicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArlNJx85tVyR+jWmjFhwT7CAc2o0Fu8NGEhX/yHyJcJSrRgCdXiheAwaE6Nhex8y8uw4U1gIplq8tKqowMFcF7v67AXA4oS68yI6ci7wCSOSI58OsvW1ACD10mG7gmO/8/zphiSDYLZbQLzH29YSutnc5nAabSGZcZ4PG2JwcqefwWK9ei6RJKa10XcZ5e4qU0fQqBlOFSdy4MaBoDBJiGbvrkVfPuic2ApmbwP0vVLcml0WmP+vECpA18xoUAFpvjGgTUdZ9swTjzoQuO4adeWiZNO3lpG5/pZmVuUlufPb9rA8EZW/Tp9/10DCVu0wcga6IROtAiD8O/5xRBOXKDQIDAQAB";
    /**
     * Base64 DER X.509 certificate; verifyResponse parses it and uses its public key to decrypt
     * the server's handshake reply.
     */
    public static String certificate =
            "MIIDBjCCAe4CCQC9oohSmwbeRzANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJBVTETMBEGA1UECBMKU29tZS1TdGF0ZTEhMB8GA1UEChMYSW50ZXJuZXQgV2lkZ2l0cyBQdHkgTHRkMB4XDTE3MDcxMTA4MzM0NVoXDTI3MDcwOTA4MzM0NVowRTELMAkGA1UEBhMCQVUxEzARBgNVBAgTClNvbWUtU3RhdGUxITAfBgNVBAoTGEludGVybmV0IFdpZGdpdHMgUHR5IEx0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK5TScfObVckfo1poxYcE+wgHNqNBbvDRhIV/8h8iXCUq0YAnV4oXgMGhOjYXsfMvLsOFNYCKZavLSqqMDBXBe7+uwFwOKEuvMiOnIu8AkjkiOfDrL1tQAg9dJhu4Jjv/P86YYkg2C2W0C8x9vWErrZ3OZwGm0hmXGeDxticHKnn8FivXoukSSmtdF3GeXuKlNH0KgZThUncuDGgaAwSYhm765FXz7onNgKZm8D9L1S3JpdFpj/rxAqQNfMaFABab4xoE1HWfbME486ELjuGnXlomTTt5aRuf6WZlblJbnz2/awPBGVv06ff9dAwlbtMHIGuiETrQIg/Dv+cUQTlyg0CAwEAATANBgkqhkiG9w0BAQUFAAOCAQEAfHHWTBWxiH2pQz2qZLBThlXAjhoaCGbFVcmiEEmAG52GMgh5TZ23ZOD1Chi0+6mXq/eKzJYLAEtZT2CsVRrBVPdqzbPU0phh8dz5RDHEywkfcLIZ8H1v6Kp3nA48URFCtL1PgUaihpoFmoo0phjTpMQH+eYycAwyhRGGFY0XNbfEJO62I93BaybDpSGM9hHWBVTlad/0gG55UkVIeFzCIIWsDm1qiVG9+KeSU418/JHprSJYeKvkghgk/Oz/mznWQvIWsncRY1D0MneusIrKHVIj17/hPqCXncaUkXkBJsQjYSy9Qk3zdeHx1u9EAmsAQzR+EO/oK70sgvBkuFITUA==";

    public interface CompletionHandler {
        /**
         * 回调接口
         * @param result 是否成功，true：成功，false：失败
         * @param message 错误描述
         */
        void result(boolean result, String message);
    }

    /**
     * Hashes the string's bytes in the platform default charset, and returns null for null or
     * empty input instead of hashing.
     */
    public static byte[] sha256(String string) throws NoSuchAlgorithmException {
        if (string == null || string.length()<=0) return null;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(string.getBytes());
        return digest.digest();
    }

    /**
     * Entry point for the timer task, so uploads run on the timer's background thread.
     */
    public static void flushLogs() {
        uploadLogs();
    }

    /**
     * Decrypts a single RSA block with PKCS#1 v1.5 padding. With a public key it recovers data
     * made with the matching private key, and it throws if the padding or length does not fit that
     * key.
     */
    public static byte[] rsaDecrypt(byte[] data,Key pubKey)throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        return cipher.doFinal(data);
    }

    /**
     * Decodes the Base64 text to DER bytes, parses it as an X.509 certificate and returns the
     * certificate's public key. Malformed input ends in an exception.
     */
    public static PublicKey parsePublicKey(String certStr) throws CertificateException {
        byte[] byteArr = Base64.decode(certStr, Base64.DEFAULT);

        CertificateFactory certificatefactory = CertificateFactory.getInstance("X509");
        InputStream bais = new ByteArrayInputStream(byteArr);
        return certificatefactory.generateCertificate(bais).getPublicKey();
    }

    /**
     * Returns the in-memory address first, else the persisted one, which is an empty string if
     * nothing was saved. The result is null only when no Application is known.
     */
    public static String getServerAddress() {
        if (WMRemoteLog.serverAddress != null) return WMRemoteLog.serverAddress;
        return getPrefs() != null ? getPrefs().getString(serverAddressKey, "") : null;
    }

    public static SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        if (application != null) return application.getSharedPreferences("remoteServerAddress", 0);
        return null;
    }

    /**
     * 验证远程日志服务器
     * @param paramStr 参数，合法的json字符串
     * @param application 上下文
     * @param version 客户端版本
     * @param handler 回调入口
     */
    public static void verifyRemoteServer(String paramStr, Application application, String version, CompletionHandler handler) {
        try {
            // getString throws when "server" or "id" is absent; the outer catch then reports a
            // network error.
            JSONObject params = new JSONObject(paramStr);
            WMRemoteLog.application = application;
            String serverAddress = params.getString("server");
            String randomID = params.getString("id");

            if (serverAddress == null || randomID == null) {
                if (handler != null) handler.result(false, "Invalid parameter");
            }

            char[] clientIdRaw = new char[32];
            // 32 + random*95 covers [32,127) and the cast truncates, giving printable ASCII codes
            // 32 to 126. Spaces and symbols can occur, hence the URL encoding below.
            for (int i = 0; i < 32; ++i) clientIdRaw[i] = (char)(32 + Math.random() * 95);
            String clientId = String.valueOf(clientIdRaw);

            String osType = "Android";
            String appName = application.getPackageName();
            String appVersion = version;
            String request = serverAddress +
                    "/remoteLog/verify?" +
                    "v=1.0&" +
                    "id=" + randomID + "&" +
                    "clientId=" + URLEncoder.encode(clientId, "UTF-8") + "&" +
                    "os=" + osType + "&" +
                    "appName=" + URLEncoder.encode(appName, "UTF-8") + "&" +
                    "appVersion=" + appVersion;

            URL url = new URL(request);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            BufferedInputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int  responseCode;
            // The whole response body is copied into out in 1 KB chunks; the finally blocks close
            // the stream and always disconnect, even if reading throws.
            try {
                conn.setRequestMethod("GET");
                conn.connect();
                responseCode = conn.getResponseCode();
                in = new BufferedInputStream(conn.getInputStream());
                byte[] readBuf = new byte[1024];
                for (int read = 0; (read = in.read(readBuf)) > 0; )
                    out.write(readBuf, 0, read);
            } finally {
                try {
                    if (in != null) in.close();
                } finally {
                    conn.disconnect();
                }
            }

            String errorInfo = "";
            if (responseCode == 200) {
                if (verifyResponse(out.toByteArray(), clientId, randomID))
                    setServerAddress(serverAddress + "/remoteLog/write?id=" + randomID);
                else errorInfo = "Server connect failed, try again";
            } else if (responseCode != 400) errorInfo = "Server connect failed: network error";
            // An empty errorInfo is reported as success.
            if (handler != null) handler.result(errorInfo.length() == 0, errorInfo);
        } catch (Exception e) {
            if (handler != null) handler.result(false, "Server connect failed: network error");
        }
    }

    /**
     * Updates memory and saves synchronously with commit; null removes the key, so
     * getServerAddress then falls back to an empty string. Nothing is saved while no Application
     * is known.
     */
    public static void setServerAddress(final String serverAddress) {
        WMRemoteLog.serverAddress = serverAddress;

        if (serverAddress == null) {
            if (getPrefs() != null)
                getPrefs().edit().remove(serverAddressKey).commit();
        } else {
            if (getPrefs() != null)
                getPrefs().edit().putString(serverAddressKey, serverAddress).commit();
        }
    }

    public static void uploadLogs() {
        try {
            String serverAddress = getServerAddress();
            // Without a usable address the queued entries are dropped rather than kept for later.
            if (serverAddress == null || serverAddress.length() == 0) {
                synchronized (lock) {
                    pendingLogs.clear();
                }
                return;
            }
            // Only reached through the timer, which starts after enqueueLog has created the list;
            // an empty queue skips the request.
            if (pendingLogs.size() == 0) return;

            URL url = new URL(serverAddress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            BufferedWriter bw = null;
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.connect();
                // Serialising and clearing happen under one lock, so an entry enqueued meanwhile
                // waits and lands in the emptied queue instead of being sent twice or lost. The
                // body looks like [{...},{...}].
                synchronized (lock) {
                    bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                    bw.write("[");
                    for (int i = 0; i < pendingLogs.size(); ++i) {
                        bw.write(pendingLogs.get(i).toString());
                        if (i != pendingLogs.size() - 1) bw.write(",");
                    }
                    bw.write("]");
                    pendingLogs.clear();
                }
                bw.flush();
                bw.close();

                int responseCode = conn.getResponseCode();

                // Any non-200 reply clears the address, so later entries are dropped until
                // verification succeeds again. The entries already written are not resent.
                if (responseCode != 200) setServerAddress(null);
            } finally {
                try {
                    if (bw != null) bw.close();
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the expected hash from the current GMT minute plus "clientId-randomId", decrypts the
     * server bytes with the certificate key, and compares everything after the first 19 decrypted
     * bytes with that hash.
     */
    public static boolean verifyResponse(byte[] enc, String clientId, String randomId) throws Exception {
        DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormater.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = dateFormater.format(new Date());
        // The minute is read when the check runs, so a reply computed for a different minute
        // fails.
        byte[] clientSha256 = sha256(time + " " + clientId + "-" + randomId);
        byte[] decByte = rsaDecrypt(enc, parsePublicKey(certificate));
        // A decrypted block shorter than 19 bytes makes copyOfRange throw, and the caller turns
        // that into a network error.
        byte[] serverSha256 = Arrays.copyOfRange(decByte, 19, decByte.length);
        return Arrays.equals(serverSha256, clientSha256);
    }

    /**
     * 加入远程日志列表
     * @param module 模块标签
     * @param log 日志内容
     * @param level 远程日志等级
     */
    public static void enqueueLog(String module, String log, String level) {
        // An entry with any null argument is dropped without notice.
        if (log == null || module == null || level == null) return;
        try {
            synchronized (lock) {
                if (pendingLogs == null) pendingLogs = new ArrayList<JSONObject>();
                // Each entry stores the level, module, enqueue time in epoch milliseconds, and the
                // log text.
                pendingLogs.add(new JSONObject().
                        put("level", level).
                        put("module", module).
                        put("time", System.currentTimeMillis()).
                        put("log", log)
                );
                // The first enqueue starts a timer that flushes at once and then every 1000 ms;
                // later enqueues reuse it.
                if (flushTimer == null) {
                    flushTimer = new Timer();
                    flushTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            WMRemoteLog.flushLogs();
                        }
                    }, 0, 1000);
                }
            }
        } catch (Exception e) {
        }
    }
}
