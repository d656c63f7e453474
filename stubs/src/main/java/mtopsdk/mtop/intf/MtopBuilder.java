// Stand-in for the mtop SDK's call builder. syncRequest() sends the call over plain HTTP to the
// gateway host of the current environment: POST (or GET) http://<host>/gw/<api>/<version>/ with the
// form field "data" = parameters as JSON, and the session in the x-sid / x-uid headers. Only hosts
// on this machine are reached; any other host is answered with a network error, unsent.
package mtopsdk.mtop.intf;

import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import anetwork.channel.http.NetworkSdkSetting;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.ErrorConstant;
import mtopsdk.mtop.util.MtopStatistics;
import mtopsdk.network.domain.NetworkStats;

public class MtopBuilder {
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 15000;

    private final Mtop mtop;
    private final MtopRequest request;
    private final String ttid;
    private MethodEnum method = MethodEnum.GET;
    private final Map<String, String> headers = new HashMap<>();
    private String[] customDomains;
    private String userInfo;
    private int connectionTimeout;
    private int socketTimeout;
    private int retryTimes;

    MtopBuilder(Mtop mtop, MtopRequest request, String ttid) {
        this.mtop = mtop;
        this.request = request;
        this.ttid = ttid;
    }

    public MtopBuilder reqMethod(MethodEnum method) {
        this.method = method;
        return this;
    }

    public MtopBuilder headers(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /** Domains used instead of the instance's for this call; a null or empty one is not used. */
    public MtopBuilder setCustomDomain(String onlineDomain, String preDomain, String dailyDomain) {
        this.customDomains = new String[]{onlineDomain, preDomain, dailyDomain};
        return this;
    }

    public MtopBuilder setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    public MtopBuilder setConnectionTimeoutMilliSecond(int timeout) {
        this.connectionTimeout = timeout;
        return this;
    }

    public MtopBuilder setSocketTimeoutMilliSecond(int timeout) {
        this.socketTimeout = timeout;
        return this;
    }

    public MtopBuilder retryTime(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    /** The host this call goes to: the set gateway host, else the custom domain of the current environment, else Mtop's. */
    public String getRequestDomain() {
        if (Mtop.gatewayHost != null) {
            return Mtop.gatewayHost;
        }
        int env = mtop.getEnvMode();
        if (customDomains != null && env >= 0 && env < customDomains.length
                && customDomains[env] != null && !customDomains[env].isEmpty()) {
            return customDomains[env];
        }
        return mtop.getDomain();
    }

    public MtopResponse syncRequest() {
        long start = SystemClock.elapsedRealtime();
        MtopStatistics stat = new MtopStatistics();
        stat.netStats = new NetworkStats();
        MtopResponse response = new MtopResponse(request.getApiName(), request.getVersion(), null, null);
        response.setMtopStat(stat);
        String host = getRequestDomain();
        stat.netStats.host = host;
        if (!NetworkSdkSetting.isHostOnThisMachine(host)) {
            response.setResponseCode(-1);
            response.setRetCode(ErrorConstant.ERRCODE_NETWORK_ERROR);
            response.setRetMsg("gateway host is not on this machine: " + host);
            stat.totalTime = SystemClock.elapsedRealtime() - start;
            return response;
        }
        String url = "http://" + host + "/gw/" + Uri.encode(request.getApiName()) + "/" + Uri.encode(request.getVersion()) + "/";
        String form = "data=" + Uri.encode(request.getData() == null ? "{}" : request.getData());
        stat.buildParamsTime = SystemClock.elapsedRealtime() - start;
        IOException failure = null;
        for (int attempt = 0; attempt <= Math.max(0, retryTimes); attempt++) {
            long netStart = SystemClock.elapsedRealtime();
            try {
                send(url, form, response);
                stat.netTotalTime = SystemClock.elapsedRealtime() - netStart;
                failure = null;
                break;
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            response.setResponseCode(-1);
            response.setRetCode(ErrorConstant.ERRCODE_NETWORK_ERROR);
            response.setRetMsg(ErrorConstant.ERRMSG_NETWORK_ERROR + ": " + failure.getMessage());
        } else {
            List<String> serverTime = response.getHeaderFields() != null ? response.getHeaderFields().get("s-rt") : null;
            if (serverTime != null && !serverTime.isEmpty()) {
                try {
                    stat.netStats.serverRT = Long.parseLong(serverTime.get(0));
                } catch (NumberFormatException ignored) {
                }
            }
            stat.netStats.resultCode = response.getResponseCode();
        }
        stat.totalTime = SystemClock.elapsedRealtime() - start;
        return response;
    }

    private void send(String url, String form, MtopResponse response) throws IOException {
        boolean get = method == MethodEnum.GET;
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout > 0 ? connectionTimeout : DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(socketTimeout > 0 ? socketTimeout : DEFAULT_SOCKET_TIMEOUT);
            connection.setRequestMethod(get ? "GET" : "POST");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only the caller's headers, the session headers and x-ttid are set, and no request
            // signature is computed, so computeSignTime stays 0; the mtop SDK itself signs each
            // call.
            String[] session = mtop.getSession(userInfo);
            if (session != null && session[0] != null) {
                connection.setRequestProperty("x-sid", session[0]);
            }
            if (session != null && session[1] != null) {
                connection.setRequestProperty("x-uid", session[1]);
            }
            if (ttid != null) {
                connection.setRequestProperty("x-ttid", ttid);
            }
            if (!get) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            response.setResponseCode(code);
            Map<String, List<String>> fields = new HashMap<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    fields.put(field.getKey(), field.getValue());
                }
            }
            response.setHeaderFields(fields);
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            response.setBytedata(body);
            if (code / 100 != 2) {
                response.setRetCode(ErrorConstant.ERRCODE_SERVICE_FAULT);
                response.setRetMsg("gateway answered HTTP " + code);
            } else {
                response.parseJsonByte();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
