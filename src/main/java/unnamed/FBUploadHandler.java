/*
 * Uploads one resource as a multipart/form-data POST to uploadUrl, either returning the parsed
 * FBUploadResult or reporting to a FileCallback. Each upload first validates the resource: it may
 * append a missing extension, sorts the extension into media, image or document, checks the size,
 * and stores ruleName, ruleMode and ruleType on the instance. Then openConnection2 opens a chunked
 * connection, writeMultipartHeader writes the bizCode and name fields and the file part header,
 * the bytes are copied in 1 KB chunks, writeMultipartEnd closes the body and readResponse collects
 * the reply. Validation must come before the header, because the file part's Content-Type is
 * ruleMode.
 */
package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.fs2.constants.FileServer2Constants;
import android.alibaba.support.fs2.upload.FBUploadResult;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.nirvana.core.cache.utils.IOUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.NetworkManager;
import com.alibaba.intl.android.network.channel.HttpConnectionManager;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.Resource;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.intl.android.network.task.internal.UploadHandler;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class FBUploadHandler implements UploadHandler<FBUploadResult> {
    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Generated once when the class loads, so every upload in the process uses the same boundary,
     * both in the Content-Type header and in the body.
     */
    public static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
    public static final String BOUNDARY_PREFIX = "--";
    public static final String MULTIPART_TYPE = "multipart/form-data";
    public static final String CRLF = "\r\n";
    public String bizCode;
    public FileTask fileTask;
    public File file;
    public String uploadUrl;
    /**
     * Empty until validateFile finds a matching extension; the later category loops and the final
     * format check test ruleName for emptiness to see whether an earlier loop already matched.
     */
    public String ruleName = "";
    public String ruleMode = "";
    public int ruleType;
    /**
     * Volatile so that a cancel() call from another thread is seen by the copy loop, which checks
     * it before writing each chunk.
     */
    public volatile boolean cancelled = false;
    /**
     * Zero or negative means no limit was set, and validateFile then replaces it with 20971520
     * bytes, which is 20 × 1024 × 1024.
     */
    public long maxFileSize = 0;

    public FBUploadHandler(FileTask task, File file, String url, String bizCode) {
        this.fileTask = task;
        this.file = file;
        this.uploadUrl = url;
        this.bizCode = bizCode;
    }

    /**
     * Returns the text after the last dot, for example "a.b.png" gives "png". With no dot
     * ("photo") or a trailing dot ("photo."), the whole name comes back unchanged, and null or
     * empty input is returned as is.
     */
    public static String getFileExtension(String fName) {
        if (fName != null && fName.length() > 0) {
            int i = fName.lastIndexOf('.');

            if (i > -1 && i < fName.length() - 1) {
                return fName.substring(i + 1);
            }
        }
        return fName;
    }

    /**
     * Sends a "FBUploadEvent" custom event with the business code and the server's return code and
     * message; any failure in tracking is swallowed so it cannot break an upload.
     */
    public final void trackUploadResult(String bizCode, String code, String msg) {
        try {
            MonitorTrackInterface tracker = MonitorTrackInterface.getInstance();
            if (tracker != null) {
                TrackMap map = new TrackMap();
                map.put("bizCode", bizCode);
                map.put("retCode", code);
                map.put("retMsg", msg);
                tracker.sendCustomEvent("FBUploadEvent", map);
            }
        } catch (Throwable t) {
            // ignore error
        }
    }

    /**
     * Synchronous upload. It returns null if cancelled mid-copy or if the reply body is empty,
     * which covers non-200 status. It throws IOException on validation failure, I/O failure or an
     * unparsable reply.
     */
    @Override
    public FBUploadResult doUpload(Resource resource) throws IOException {
        FBUploadResult result = null;

        validateResource(resource);

        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        InputStream uploadStream = null;

        try {
            httpConn = openConnection2(this.uploadUrl);
            outputStream = new BufferedOutputStream(httpConn.getOutputStream());

            writeMultipartHeader(resource, outputStream);

            uploadStream = resource.getResourceStream();

            byte[] buf = new byte[1024];
            int readLen;

            // The cancellation check runs only after a chunk has been read, so a cancel stops the
            // upload at the next 1 KB boundary without writing the closing boundary or reading a
            // response.
            while ((readLen = uploadStream.read(buf)) != -1) {
                if (cancelled) {
                    return null;
                }

                outputStream.write(buf, 0, readLen);
            }

            writeMultipartEnd(outputStream);

            // Only the success body is used here; the error text collected for non-200 replies is
            // dropped and the method returns null.
            Pair<String, String> result2 = readResponse(httpConn);
            String resultOK = result2.first;

            if (!TextUtils.isEmpty(resultOK)) {
                try {
                    result = JsonMapper.json2pojo(resultOK, FBUploadResult.class);
                    result.setResourceFileName(resource.getResourceName());

                    int retCode = result.getCode();
                    trackUploadResult(bizCode, retCode + "", FBUploadResult.getCodeDescription(retCode));
                } catch (Exception e) {
                    // Any mapping failure becomes this IOException, including a null mapping
                    // result, which fails on setResourceFileName; the original exception is not
                    // kept.
                    throw new IOException("convert response to object error");
                }
            } else {
                result = null;
            }
        } finally {
            IOUtils.a(uploadStream, outputStream);
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return result;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public final void validateResource(Resource resource) throws IOException {
        validateFile(resource, 0);
    }

    /**
     * The scene argument does not affect the checks below. Categories are tried in order (media,
     * image, document), and the first match sets the three rule fields. A size equal to the limit
     * is rejected too, so a file of exactly 20971520 bytes fails.
     */
    public final void validateFile(Resource resource, int scene) throws IOException {
        try {
            // Failures here are only logged, and validation goes on with the resource as it was,
            // so a name without an extension then fails the format check below.
            resource = ensureResourceExtension(resource);
        } catch (Exception e) {
            Logger4.log("FBUploadHandler", e.toString());
        }

        // Null only when the resource name itself is null; a name without a dot passes this check
        // and falls through to the category loops.
        String extension = getFileExtension(resource.getResourceName());
        if (extension == null) {
            throw new IOException("The file format invalid");
        }
        long fileSize = resource.getResourceLength();
        for (String mediaExtension : FileServer2Constants.IMediaFileRule.extensions) {
            if (mediaExtension.equals(extension)) {
                if (maxFileSize <= 0) {
                    maxFileSize = 20971520L;
                }
                if (fileSize >= maxFileSize) {
                    throw new IOException("The file size is over maximum limit.");
                }
                this.ruleName = "rfqMediaRule";
                this.ruleMode = "default";
                this.ruleType = 2;
                break;
            }
        }

        // Each later category runs only when no earlier loop set ruleName, so an extension listed
        // in several categories takes the first one's rules.
        if (TextUtils.isEmpty(this.ruleName)) {
            for (String imageExtension : FileServer2Constants.IImageFileRule.extensions) {
                if (imageExtension.equals(extension)) {
                    if (maxFileSize <= 0) {
                        maxFileSize = 20971520L;
                    }
                    if (fileSize >= maxFileSize) {
                        throw new IOException("The file size is over maximum limit.");
                    }
                    this.ruleName = "rfqMediaImageRule";
                    this.ruleMode = "image";
                    this.ruleType = 1;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(this.ruleName)) {
            for (String docExtension : FileServer2Constants.IDocFileRule.extensions) {
                if (docExtension.equals(extension)) {
                    if (maxFileSize <= 0) {
                        maxFileSize = 20971520L;
                    }
                    if (fileSize >= maxFileSize) {
                        throw new IOException("The file size is over maximum limit.");
                    }
                    this.ruleName = "rule";
                    this.ruleMode = "default";
                    this.ruleType = 3;
                    break;
                }
            }
        }

        // Reached with an empty ruleName when the extension is in none of the three lists, for
        // example "exe".
        if (TextUtils.isEmpty(this.ruleName)) {
            throw new IOException("The file format invalid");
        }
    }

    /**
     * Opens a POST connection with a 60-second read timeout. It declares the multipart boundary in
     * Content-Type and adds user agent, x-sid and app key headers from the shared runtime.
     */
    public HttpURLConnection openConnection2(String uri) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection res = (HttpURLConnection) url.openConnection();
        res.setReadTimeout(60000);
        res.setDoInput(true);
        res.setDoOutput(true);
        res.setUseCaches(false);
        res.setRequestMethod("POST");
        res.setRequestProperty("connection", "keep-alive");
        res.setRequestProperty("Charset", "UTF-8");
        res.setRequestProperty("Content-Type", MULTIPART_TYPE + ";boundary=" + BOUNDARY);

        String ua = NetworkManager.getNetworkConfig().getUserAgent();
        res.setRequestProperty("User-Agent", ua);
        MemberInterface memberInterface = MemberInterface.getInstance();
        if (memberInterface != null) {
            // Added only when a member instance exists; without it the request goes out with no
            // x-sid header.
            res.setRequestProperty("x-sid", memberInterface.X());
        }
        RuntimeContext rd = SourcingBase.getInstance().getRuntimeContext();
        res.setRequestProperty("x-appKey", rd.getMtopAppkey());
        // Chunked streaming sends the body in 1024-byte chunks as it is written, so no
        // Content-Length is needed and the file is not buffered whole in memory.
        res.setChunkedStreamingMode(1024);
        // When the runtime has the HTTPS hook on, the connection is handed to
        // HttpConnectionManager before any data is sent.
        if (rd.isHttpsHook() && res instanceof HttpsURLConnection) {
            HttpConnectionManager.handleHttpsURLConnection((HttpsURLConnection) res, "FB");
        }
        return res;
    }

    /**
     * Returns a pair (success body, error body) in which at most one side is non-empty. Each line
     * read gets a "\n", so a one-line reply "{...}" becomes "{...}\n".
     */
    public Pair<String, String> readResponse(HttpURLConnection conn) throws IOException {
        String resultOk;
        String resultError;
        int code = conn.getResponseCode();

        StringBuilder responseString = new StringBuilder();
        StringBuilder responseError = new StringBuilder();
        responseString.setLength(0);

        // Only status 200 counts as success; any other code, including other 2xx codes, is read
        // from the error stream.
        if (code == 200) {
            InputStream in = null;
            BufferedReader reader = null;
            try {
                in = new BufferedInputStream(conn.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8 * 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString.append(line).append("\n");
                }
            } finally {
                IOUtils.a(in, reader);
            }

            resultOk = responseString.toString();
            resultError = "";
        } else {
            InputStream inError = null;
            BufferedReader reader = null;
            try {
                // The error stream can be null, for example when the server sends no body, and
                // then the error text stays empty.
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    inError = new BufferedInputStream(errorStream);
                    reader = new BufferedReader(new InputStreamReader(inError, "utf-8"), 8 * 1024);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseError.append(line).append("\n");
                    }
                }
            } finally {
                IOUtils.a(inError, reader);
            }

            resultOk = "";
            resultError = responseError.toString();
        }
        return new Pair<>(resultOk, resultError);
    }

    /**
     * Leaves names that already contain a dot unchanged. Otherwise it looks up the MIME type from
     * the resource path and appends its subtype: "IMG_1" with "image/png" becomes "IMG_1.png". The
     * resource is changed in place and also returned.
     */
    public final Resource ensureResourceExtension(Resource resource) {
        if (resource == null || TextUtils.isEmpty(resource.getResourceName())) {
            return resource;
        }
        if (resource.getResourceName().lastIndexOf('.') != -1) {
            return resource;
        }

        String mimeType = MediaStoreUtil.getMimeTypeByContent(SourcingBase.getInstance().getApplicationContext(), Uri.parse(resource.getResourcePath()));
        String extension = null;

        if (!TextUtils.isEmpty(mimeType)) {
            String[] res = mimeType.split("/");
            if (res.length > 1) {
                extension = res[1];
            }
        }
        // If no MIME type or subtype is found, the name gets ".jpg", so an unknown content type is
        // treated as an image.
        if (!TextUtils.isEmpty(extension)) {
            resource.setResourceName(resource.getResourceName() + "." + extension);
        } else {
            resource.setResourceName(resource.getResourceName() + ".jpg"); //默认给jpg后缀
        }
        return resource;
    }

    /**
     * The leading CRLF ends the file content, and "--boundary--" marks the last part, as
     * multipart/form-data requires.
     */
    public void writeMultipartEnd(OutputStream fos) throws IOException {
        // 写结束标记
        fos.write(CRLF.getBytes());
        fos.write((BOUNDARY_PREFIX + BOUNDARY + BOUNDARY_PREFIX + CRLF).getBytes());

        fos.flush();
    }

    // bizCode name file
    public final void writeMultipartHeader(Resource resource, OutputStream outputStream) throws IOException {
        // Writes two text parts, bizCode and the resource name, then the header of the file part.
        // The header ends with an empty line, so the raw bytes that doUpload writes next become
        // that part's content.
        StringBuilder sb = new StringBuilder();

        sb.append(BOUNDARY_PREFIX).append(BOUNDARY).append(CRLF);
        sb.append("Content-Disposition: form-data; name=").append("\"").append("bizCode").append("\"").append(CRLF);
        sb.append("Content-Type: text/plain; charset=").append(CHARSET_UTF8).append(CRLF);
        sb.append("Content-Transfer-Encoding: 8bit").append(CRLF);
        sb.append(CRLF); // 参数头设置完以后需要两个换行，然后才是参数内容
        sb.append(bizCode).append(CRLF);

        // 写下一部分：name
        sb.append(BOUNDARY_PREFIX).append(BOUNDARY).append(CRLF);
        sb.append("Content-Disposition: form-data; name=").append("\"").append("name").append("\"").append(CRLF);
        sb.append("Content-Type: text/plain; charset=").append(CHARSET_UTF8).append(CRLF);
        sb.append("Content-Transfer-Encoding: 8bit").append(CRLF);
        sb.append(CRLF); // 参数头设置完以后需要两个换行，然后才是参数内容
        sb.append(resource.getResourceName()).append(CRLF);

        outputStream.write(sb.toString().getBytes());
        sb.setLength(0);

        // 写下一部分：文件
        sb.append(BOUNDARY_PREFIX).append(BOUNDARY).append(CRLF)
                .append("Content-Disposition: form-data; name=").append("\"").append("file\"; filename=").append("\"")
                .append(resource.getResourceName()).append("\"").append(CRLF)
                .append("Content-Type: " + ruleMode + "; charset=").append(CHARSET_UTF8).append(CRLF).append(CRLF);

        // The file part's Content-Type is whatever ruleMode validateFile chose, "default" or
        // "image", so this must run after validation.
        outputStream.write(sb.toString().getBytes());
    }

    /**
     * Same as the scene-aware overload with scene 0.
     */
    @Override
    public void doUpload(Resource resource, FileCallback<File, FBUploadResult> callback) {
        doUpload(resource, 0, callback);
    }

    /**
     * Asynchronous-style upload that reports through the callback instead of returning or
     * throwing. Exceptions from validation, the network or parsing all reach onFailure. A cancel
     * during the copy returns silently with no callback.
     */
    @Override
    public void doUpload(Resource resource, int scene, FileCallback<File, FBUploadResult> callback) {
        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        InputStream uploadStream = null;
        try {
            // onStart fires before validation, so a rejected file still gets onStart followed by
            // onFailure.
            if (callback != null) {
                callback.onStart(fileTask, file);
            }

            validateFile(resource, scene);

            httpConn = openConnection2(this.uploadUrl);
            outputStream = new BufferedOutputStream(httpConn.getOutputStream());

            writeMultipartHeader(resource, outputStream);

            uploadStream = resource.getResourceStream();

            long uploadedBytes = 0L;
            // The total comes from the resource's reported length, so progress percentages are
            // only as accurate as that value.
            long totalBytes = resource.getResourceLength();

            byte[] buf = new byte[1024];
            int readLen;

            while ((readLen = uploadStream.read(buf)) != -1) {
                if (cancelled) {
                    return;
                }

                outputStream.write(buf, 0, readLen);
                uploadedBytes += readLen;
                // Progress is reported after every chunk, so a 10,240-byte file gives ten onUpdate
                // calls with uploaded counts 1024, 2048, … 10240.
                if (callback != null) {
                    callback.onUpdate(fileTask, file, totalBytes, uploadedBytes);
                }
            }

            writeMultipartEnd(outputStream);

            Pair<String, String> result2 = readResponse(httpConn);
            String resultOk = result2.first;
            String resultError = result2.second;

            // onSuccess fires for any parsable reply, even when the server's return code is not
            // zero; callers must check the code in the result.
            if (!TextUtils.isEmpty(resultOk)) {
                FBUploadResult res;
                try {
                    res = JsonMapper.json2pojo(resultOk, FBUploadResult.class);
                    res.setResourceFileName(resource.getResourceName());
                } catch (Exception e) {
                    throw new IOException("convert response to object error");
                }
                int retCode = res.getCode();

                if (callback != null) {
                    callback.onSuccess(fileTask, file, res);
                }

                // Only a zero return code stores the returned file name with the business code in
                // UploadRecordStore.
                if (retCode == 0) {
                    UploadRecordStore.record(res.getFileName(), bizCode);
                }

                trackUploadResult(bizCode, retCode + "", FBUploadResult.getCodeDescription(retCode));
            } else {
                // An empty body, which includes every non-200 status, becomes a failure whose
                // message carries the error text.
                if (callback != null) {
                    callback.onFailure(fileTask, file, new Exception("response is empty or response code not 200  response :" + resultError));
                }
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onFailure(fileTask, file, ex);
            }
        } finally {
            IOUtils.a(uploadStream, outputStream);
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }
}
