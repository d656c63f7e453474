package android.alibaba.support.fs2.upload;

/**
 * The outcome of an fs2 upload: code 0 and the uploaded file's URL, or a non-zero code.
 */
public class FBUploadResult {

    private final int code;
    private final String url;

    public FBUploadResult(int code, String url) {
        this.code = code;
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }
}
