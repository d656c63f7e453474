/*
 * Sends anet Request objects through an OkHttp-based client, either as a status-only probe
 * (connect) or as a full request whose results go to a callback (sendRequest). checkEnvAvailable
 * lazily builds two shared clients once, a default one and a CDN one that differs in its resolver,
 * and sets enabled; connect and sendRequest both depend on that having run. sendRequest copies
 * headers and body, derives a per-call client with a stats listener and optional host-limited DNS,
 * then runs the call synchronously or on OkHttp's dispatcher. handleResponse, readBody and
 * onException fill request.rs with timing and size figures and report progress and the outcome to
 * the RequestCb.
 */
package unnamed;

import android.util.Log;

import anet.channel.RequestCb;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.session.okhttpsdk.OkHttpSDKCommonDns;
import anet.channel.session.okhttpsdk.OkHttpSDKDnsResolver;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.OkHttpAvailableStat;
import anet.channel.statist.RequestStatistic;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.util.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Protocol;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * 通过okhttp^sdk 发起请求
 *
 */
public class OkHttpSDKConnector {

    public static final String TAG = "awcn.OkHttpSDKConnector";
    /**
     * These are the shared clients built once by checkEnvAvailable: client resolves with
     * OkHttpSDKDnsResolver and cdnClient with OkHttpSDKCommonDns. Both stay null until setup
     * succeeds, and volatile makes the assignment visible to other threads.
     */
    public static volatile HttpClient2 client;
    public static volatile HttpClient2 cdnClient;  // okhttp client for CDN
    /**
     * Guards the one-time setup. It stays true even if setup threw, so a failed setup is never
     * retried.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set true only after both clients have been built, and read by connect and sendRequest as the
     * gate for using them.
     */
    public static volatile boolean enabled = false;

    /**
     * Runs a bodiless request with the request's method and headers on cdnClient and returns only
     * the HTTP status. It returns 0 when disabled or when the request or its URL is null, -1 on
     * any exception, and the response code otherwise. No callback is involved, and the body is
     * closed unread.
     */
    public static int connect(final Request request) {
        if (!enabled || !Http3Switches.isOkHttpEnabled() || !Http3Switches.isFallbackEnabled() || request == null || request.getUrl() == null) {
            ALog.f(TAG, "[connect]okhttp disable.", null);
            return 0;
        }

        int statusCode;
        try {
            ALog.f(TAG, "[connect] start", request.getSeq());

            HttpRequest.Builder builder = new HttpRequest.Builder();
            builder.url(request.getUrlString());
            Map<String, String> headers = request.getHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            // A Host entry in the header map takes precedence over request.getHost().
            String host = headers.get("Host");
            if (host == null) {
                host = request.getHost();
            }
            String hostHeader = host;
            // When getHttpUrl().a() is true, the value of c() is appended after a colon: host
            // "example.com" with c() = 8443 gives "example.com:8443". The plain host is kept for
            // the log line.
            if (request.getHttpUrl().a()) {
                hostHeader = NetworkStringUtils.concatThree(host, ":", String.valueOf(request.getHttpUrl().c()));
            }
            builder.addHeader("Host", hostHeader);
            // Under the "cmwap" network status, the same value is also sent as x-online-host.
            if (NetworkStatusHelper.c().equals("cmwap")) {
                builder.addHeader("x-online-host", hostHeader);
            }

            builder.method(request.getMethod(), null);

            HttpRequest okRequest = builder.build();
            Map<String, List<String>> requestHeaders = okRequest.headers().toMultimap();
            if (ALog.i(2)) {
                ALog.h(TAG, "", request.getSeq(), "request URL", request.getUrlString());
                ALog.h(TAG, "", request.getSeq(), "request Method", request.getMethod());
                ALog.h(TAG, "", request.getSeq(), "request headers", requestHeaders);
            }

            HttpClient2 clientCopy = cdnClient;

            HttpClient2.Builder okBuilder = cdnClient.newBuilder();
            OkHttpStatsListener eventListener = new OkHttpStatsListener(request.rs, request.getSeq());
            List<String> hosts = new ArrayList<String>();
            hosts.add(request.getUrl().getHost());
            // The URL host is handed to the resolver before the client is built, so DNS for this
            // call covers that host, and proxies are bypassed.
            configureDns(hosts, clientCopy, okBuilder);
            okBuilder.proxy(Proxy.NO_PROXY);
            Call call = okBuilder.eventListenerFactory(eventListener).build().newCall(okRequest);
            // Marks request.rs as sent through this client before the blocking execute.
            request.rs.useOkHttp = 2;
            Response response = call.execute();
            statusCode = response.code();
            String protocol = response.protocol().toString();
            // Only the stream is closed, since the status code is all this method needs.
            if (response.body() != null) {
                response.body().byteStream().close();
            }
            ALog.f(TAG, "[connect]", request.getSeq(), "host", host, "httpCode", statusCode, "protocol", protocol);
        } catch (Exception e) {
            statusCode = -1;
            ALog.f(TAG, "connect fail: exception", request.getSeq(), Log.getStackTraceString(e));
        }
        return statusCode;
    }

    /**
     * Returns false at once while the OkHttp switch is off, without touching enabled. Otherwise
     * the first caller builds the clients, and every later call returns the cached enabled flag.
     */
    public static boolean checkEnvAvailable() {
        if (!Http3Switches.isOkHttpEnabled()) {
            ALog.h(TAG, "okhttpsdk 开关关闭", null);
            return false;
        }

        if (initialized.compareAndSet(false, true)) {
            ALog.h(TAG, "okhttpsdk 开关开启", null);
            try {
                HttpClient2 baseClient = new HttpClient2();
                HttpClient2.Builder okBuilder = baseClient.newBuilder();
                okBuilder.dns(new OkHttpSDKDnsResolver());
                // Both clients share this builder, so both negotiate HTTP/2 first with HTTP/1.1 as
                // fallback and neither retries on connection failure.
                List<Protocol> protocols = new ArrayList<Protocol>();
                protocols.add(Protocol.HTTP_2);
                protocols.add(Protocol.HTTP_1_1);
                okBuilder.protocols(protocols);
                okBuilder.retryOnConnectionFailure(false);
                client = okBuilder.build();
                // Reusing the builder after build() means cdnClient inherits every setting above
                // and differs only in its resolver, which is created here with no host list.
                okBuilder.dns(new OkHttpSDKCommonDns(null));
                cdnClient = okBuilder.build();
                enabled = true;
                ALog.f(TAG, "[checkEnvAvailable success]", null, new Object[0]);
                // Availability is reported as stat 1 on success, and as stat 0 carrying the
                // exception message on failure.
                StatsDispatcher.getInstance().commitStat(new OkHttpAvailableStat(1));
            } catch (Throwable e) {
                enabled = false;
                ALog.e(TAG, "[checkEnvAvailable error]", null, e);
                OkHttpAvailableStat stat = new OkHttpAvailableStat(0);
                stat.error = e.getMessage();
                StatsDispatcher.getInstance().commitStat(stat);
            }
        }
        return enabled;
    }

    /**
     * Also triggers lazy setup through checkEnvAvailable. Requires the HTTP/3 switch to be on, a
     * non-null URL and an allowed host.
     */
    public static boolean isEnabledFor(UrlUtils url) {
        return checkEnvAvailable() && Http3Switches.isHttp3Enabled() && url != null
                && Http3Switches.isHostAllowed(url.getHost());
    }

    /**
     * Runs the same checks as isEnabledFor on a bare host string, without a null test.
     */
    public static boolean isEnabledForHost(String host) {
        return checkEnvAvailable() && Http3Switches.isHttp3Enabled()
                && Http3Switches.isHostAllowed(host);
    }

    /**
     * Builds and issues the full request; async selects enqueue instead of a blocking execute. The
     * returned cancelable wraps the call in both modes. EMPTY is returned when the connector is
     * disabled, when the request or its URL is null, or when the chosen client is null. Exceptions
     * from the synchronous path propagate to the caller.
     */
    public static Cancelable sendRequest(final Request request, final RequestCb cb, boolean async) throws Throwable {
        // When disabled, returns EMPTY without calling cb, unlike the null-request case below,
        // which reports -102 through onFinish.
        if (!enabled) {
            return OkHttpCancelable.EMPTY;
        }
        if (request == null || request.getUrl() == null) {
            if (cb != null) {
                cb.onFinish(-102, ErrorMessages.getErrorMessage(-102), new RequestStatistic(null, null));
            }
            return OkHttpCancelable.EMPTY;
        }
        HttpRequest.Builder builder = new HttpRequest.Builder();
        builder.url(request.getUrlString());
        Map<String, String> headers = request.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        String host = headers.get("Host");
        if (host == null) {
            host = request.getHost();
        }
        // Unlike in connect, the value with ":" and c() appended replaces host itself, so it also
        // goes into x-online-host.
        if (request.getHttpUrl().a()) {
            host = NetworkStringUtils.concatThree(host, ":", String.valueOf(request.getHttpUrl().c()));
        }
        builder.addHeader("Host", host);
        if (NetworkStatusHelper.c().equals("cmwap")) {
            builder.addHeader("x-online-host", host);
        }

        // Requests gzip unless the caller set its own Accept-Encoding; readBody decodes gzip and
        // zstd bodies before delivering them.
        if (!headers.containsKey("Accept-Encoding")) {
            builder.addHeader("Accept-Encoding", "gzip");
        }

        // processTime is the time from rs.start to this point. sendDataTime covers only building
        // the body, since nothing has been written yet.
        request.rs.sendStart = System.currentTimeMillis();
        request.rs.processTime = request.rs.sendStart - request.rs.start;
        byte[] body = request.getBodyBytes();
        if (body != null) {
            int len = body.length;
            // The body length is recorded in all three size fields, so a 512-byte body sets each
            // of them to 512.
            RequestBody requestBody = RequestBody.create(MediaType.parse(Charset.defaultCharset().toString()), request.getBodyBytes());
            builder.method(request.getMethod(), requestBody);
            request.rs.reqBodyInflateSize = len;
            request.rs.reqBodyDeflateSize = len;
            request.rs.sendDataSize = len;
        } else {
            builder.method(request.getMethod(), null);
        }
        request.rs.sendEnd = System.currentTimeMillis();
        request.rs.sendDataTime = request.rs.sendEnd - request.rs.sendStart;
        HttpRequest okRequest = builder.build();
        Map<String, List<String>> requestHeaders = okRequest.headers().toMultimap();

        if (ALog.i(2)) {
            ALog.h(TAG, "", request.getSeq(), "request URL", request.getUrlString());
            ALog.h(TAG, "", request.getSeq(), "request Method", request.getMethod());
            ALog.h(TAG, "", request.getSeq(), "request headers", requestHeaders);
        }
        // Header size is approximated by the length of the multimap's string form, and the same
        // figure is used for both the deflate and inflate fields.
        request.rs.reqHeadDeflateSize = requestHeaders.toString().length();
        request.rs.reqHeadInflateSize = request.rs.reqHeadDeflateSize;

        HttpClient2 base;
        // Requests whose protocolType is "h2_cdn", in any case, use cdnClient; all others use
        // client.
        if ("h2_cdn".equalsIgnoreCase(request.rs.protocolType)) {
            base = cdnClient;
        } else {
            base = client;
        }

        // Covers calls made before checkEnvAvailable has built the clients.
        if (base == null) {
            return OkHttpCancelable.EMPTY;
        }

        // A derived builder keeps the per-request listener and DNS settings off the shared client.
        HttpClient2.Builder onlyOneConnectionBuilder = base.newBuilder();
        OkHttpStatsListener eventListener = new OkHttpStatsListener(request.rs, request.getSeq());

        // CDN requests, and requests flagged okhttpUseHostIp, have DNS limited to the URL host and
        // use no proxy.
        if ("h2_cdn".equalsIgnoreCase(request.rs.protocolType) || request.rs.okhttpUseHostIp) {
            List<String> hosts = new ArrayList<String>();
            hosts.add(request.getUrl().getHost());
            configureDns(hosts, base, onlyOneConnectionBuilder);
            onlyOneConnectionBuilder.proxy(Proxy.NO_PROXY);
        }

        Call call = onlyOneConnectionBuilder.eventListenerFactory(eventListener).build().newCall(okRequest);
        request.rs.useOkHttp = 2;// 标记使用了okhttp3去请求

        // In synchronous mode, the whole response is read and delivered on the calling thread
        // before this method returns.
        if (!async) {
            Response response = call.execute();
            handleResponse(response, request, cb);
        } else {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    // Transport failures are reported as -510; errors thrown while handling a
                    // response become -511 below.
                    reportFailure(request, cb, -510, e);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    try {
                        processResponse(response, request, cb);
                        if (eventListener != null) {
                            // The listener is told the call has ended only after processResponse
                            // has finished delivering the body.
                            eventListener.callEnded(call);
                        }

                    } catch (Throwable e) {
                        reportFailure(request, cb, -511, e);
                    }
                }
            });
        }

        OkHttpCancelable cancelable = new OkHttpCancelable(call, request.getSeq());
        return cancelable;

    }

    /**
     * Reports the status and headers to cb, then streams the body unless the response has none.
     * Finally it fills the success fields of request.rs and calls onFinish with SUCCESS.
     */
    public static void handleResponse(Response response, Request request, RequestCb cb) throws Throwable {
        // Tracks whether cb has already seen a response code or data. This decides below whether a
        // failure is rethrown or reported through onException.
        boolean notifyRspCb = false;
        try {

            int httpStatusCode = response.code();
            Map<String, List<String>> responseHeaders = response.headers().toMultimap();
            ALog.h(TAG, "", request.getSeq(), "response code", httpStatusCode);
            ALog.h(TAG, "", request.getSeq(), "response headers", responseHeaders);

            request.rs.contentEncoding = HeaderUtils.getHeaderValue(responseHeaders, "Content-Encoding");
            request.rs.contentType = HeaderUtils.getHeaderValue(responseHeaders, "Content-Type");

            // HEAD requests and 304, 204 and any 1xx responses carry no body, so only the code and
            // headers are delivered.
            if ("HEAD".equals(request.getMethod()) || httpStatusCode == 304 || httpStatusCode == 204 || (httpStatusCode >= 100 && httpStatusCode < 200)) {
                if (cb != null) {
                    cb.onResponseCode(httpStatusCode, responseHeaders);
                    notifyRspCb = true;
                }
                request.rs.rspStart = System.currentTimeMillis();
            } else {
                int contentLength = HeaderUtils.getContentLength(responseHeaders);
                request.rs.contentLength = contentLength;
                request.rs.bodyDeflatedType = ContentEncodingUtils.getBodyDeflatedType(request.rs.contentEncoding);
                request.rs.bodyDeflatedRefer = 0;
                String contentEncoding = request.rs.contentEncoding;
                // Only gzip and zstd, in any case, are decoded here; other encodings pass through
                // untouched, headers included.
                boolean isEncoded = contentEncoding != null && (contentEncoding.equalsIgnoreCase("zstd") || contentEncoding.equalsIgnoreCase("gzip"));
                if (isEncoded) {
                    // The body will reach cb already decompressed, so the encoding and
                    // compressed-length headers are dropped from the map that cb receives.
                    responseHeaders.remove("Content-Encoding");
                    responseHeaders.remove("Content-Length");
                }
                String protocol = response.protocol().toString();
                // A negotiated "h2" overwrites protocolType, except that an existing "h2_cdn" mark
                // is kept.
                if ("h2".equalsIgnoreCase(protocol) && !"h2_cdn".equals(request.rs.protocolType)) {
                    request.rs.protocolType = protocol;
                }
                if (cb != null) {
                    cb.onResponseCode(httpStatusCode, responseHeaders);
                    notifyRspCb = true;
                }
                // An existing rspStart is kept; only a zero value is filled in.
                if (request.rs.rspStart == 0) {
                    request.rs.rspStart = System.currentTimeMillis();
                }

                InputStream inputStream = response.body().byteStream();
                try {
                    notifyRspCb = readBody(inputStream, request, cb, contentEncoding, isEncoded, contentLength);
                    // readBody has already reported -404 for a null stream, so nothing more is
                    // recorded here.
                    if (inputStream == null) {
                        return;
                    }
                    request.rs.bodyDeflatedRet = 1;
                } catch (IOException e) {
                    // A read or decompression IOException is reported as -100 and ends handling. A
                    // CancellationException from readBody instead reaches the outer catch.
                    request.rs.bodyDeflatedRet = 0;
                    onException(request, cb, -100, e);
                    ALog.f(TAG, "decompress error ", request.getSeq(), "bodyDeflatedType", contentEncoding, e);
                    NetworkStatusHelper.v();
                    return;
                }
            }
            // Unless already set, firstDataTime is measured from sendEnd to rspStart: values of
            // 1000 and 1250 give 250.
            if (request.rs.firstDataTime == 0) {
                request.rs.firstDataTime = request.rs.rspStart - request.rs.sendEnd;
            }
            request.rs.rspHeadDeflateSize = responseHeaders.toString().length();
            request.rs.rspHeadInflateSize = request.rs.rspHeadDeflateSize;
            // Once rs.isDone has been set, the success fields are left alone, but cb still gets
            // onFinish.
            if (!request.rs.isDone.get()) {
                request.rs.ret = 1;
                request.rs.statusCode = httpStatusCode;
                request.rs.netErrorCode = httpStatusCode;
                request.rs.msg = "SUCCESS";
                if (request.rs.rspEnd == 0) {
                    request.rs.rspEnd = System.currentTimeMillis();
                }
                anet.channel.fulltrace.a.f().log(request.rs.span, "netRspRecvEnd", null);
            }
            if (cb != null) {
                cb.onFinish(httpStatusCode, "SUCCESS", request.rs);
            }
        } catch (Throwable e) {
            // If cb has not seen anything yet, the error is rethrown: it reaches a synchronous
            // caller, or becomes -511 in the async callback. Once cb has been notified, the error
            // is reported as -510 instead, so cb still gets a finishing call.
            if (!notifyRspCb) {
                ALog.e(TAG, "OKHTTPSDK Exception", request.getSeq(), e);
                throw e;
            } else {
                onException(request, cb, -510, e);
            }
        }
    }

    public static void reportFailure(Request request, RequestCb cb, int code, Throwable e) {
        onException(request, cb, code, e);
    }

    public static void processResponse(Response response, Request request, RequestCb cb) throws Throwable {
        handleResponse(response, request, cb);
    }

    /**
     * Logs the failure and fills the error fields of request.rs unless it is already done. It
     * notifies cb whenever cb is present.
     */
    public static void onException(Request request, RequestCb cb, int code, Throwable e) {
        String errorMsg = ErrorMessages.getErrorMessage(code);
        ALog.f(TAG, "onException", request.getSeq(), "errorCode", code, "errMsg", errorMsg, "url", request.getUrlString(), "host", request.getHost(), e);
        if (!request.rs.isDone.get()) {
            request.rs.statusCode = code;
            request.rs.netErrorCode = code;
            request.rs.msg = errorMsg;
            request.rs.rspEnd = System.currentTimeMillis();
            anet.channel.fulltrace.a.f().log(request.rs.span, "netRspRecvEnd", null);
            // Code -204 is recorded on rs but is not committed as an exception statistic.
            if (code != -204) {
                ExceptionStatistic exceptionStat = new ExceptionStatistic(code, errorMsg, request.rs, e);
                StatsDispatcher.getInstance().commitStat(exceptionStat);
            }
        }
        if (cb != null) {
            cb.onFinish(code, errorMsg, request.rs);
        }
    }

    /**
     * @return notified response to up layer
     */
    public static boolean readBody(InputStream inputStream, Request request, RequestCb cb, String bodyDeflateType, boolean isEncoded, int contentLength) throws IOException, CancellationException {
        // Copies the body in pooled chunks acquired with size 2048. With a callback, each filled
        // chunk is handed over and a fresh one is taken; without one, the bytes go into baos and a
        // single chunk is reused. The result is true once cb has received any chunk.
        boolean notifyRspCb = false;

        // A null stream is reported as -404 and does not count as notifying cb.
        if (inputStream == null) {
            onException(request, cb, -404, null);
            return false;
        }

        ByteArrayOutputStream baos = null;
        if (cb == null) {
            // Buffer capacity is contentLength when known, doubled for encoded bodies (1000
            // becomes 2000), and 1024 otherwise.
            baos = new ByteArrayOutputStream(contentLength > 0 ? (isEncoded ? contentLength * 2 : contentLength) : 1024);
        }

        InputStream in = inputStream;
        CountingInputStream countingInputStream = null;
        try {
            // Decompression wraps the counting stream, so the counter sees compressed bytes while
            // read counts decoded ones.
            countingInputStream = new CountingInputStream(inputStream);
            in = isEncoded ? ContentEncodingUtils.createDecompressingStream(bodyDeflateType, countingInputStream) : countingInputStream;
            BodyChunk chunk = null;
            while (true) {
                // If the reading thread is interrupted, reading stops with a
                // CancellationException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException("" + "task cancelled");
                }

                // A new chunk is needed only after the previous one has been given to cb.
                if (chunk == null) {
                    chunk = ByteArrayPool.getInstance().acquire(2048);
                }

                int read = chunk.readFrom(in);
                if (-1 != read) {
                    if (baos != null) {
                        chunk.writeTo(baos);
                    } else {
                        // Ownership of the chunk passes to cb, so it is not reused here.
                        cb.onDataReceive(chunk, false);
                        chunk = null;
                        notifyRspCb = true;
                    }
                    request.rs.recDataSize += read;
                    request.rs.rspBodyInflateSize += read;
                } else {
                    // At end of stream, cb gets the last chunk with the final flag set to true;
                    // without cb, the spare chunk goes back to the pool.
                    if (baos != null) {
                        chunk.recycle();
                    } else {
                        cb.onDataReceive(chunk, true);
                        notifyRspCb = true;
                    }
                    break;
                }
            }

        } finally {
            // Timing and the compressed byte count are recorded even when reading fails.
            request.rs.recDataTime = System.currentTimeMillis() - request.rs.rspStart;
            request.rs.rspBodyDeflateSize = countingInputStream.getBytesRead();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return notifyRspCb;
    }

    /**
     * If the base client's resolver is already an OkHttpSDKCommonDns, the hosts are passed to that
     * shared instance through a. Otherwise the per-call builder gets a new resolver built from the
     * hosts.
     */
    public static void configureDns(List<String> hosts, HttpClient2 client, HttpClient2.Builder onlyOneConnectionBuilder) {
        Dns dns = client.dns();
        if (dns instanceof OkHttpSDKCommonDns) {
            ((OkHttpSDKCommonDns) dns).a(hosts);
        } else {
            onlyOneConnectionBuilder.dns(new OkHttpSDKCommonDns(hosts));
        }
    }

}
