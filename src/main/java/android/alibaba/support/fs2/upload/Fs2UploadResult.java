package android.alibaba.support.fs2.upload;

/**
 * The outcome of an upload through the fs2 task (Fs2UploadTask): code 0 and the file's URL, or a
 * non-zero code.
 */
public class Fs2UploadResult extends FBUploadResult {
    public Fs2UploadResult(int code, String url) {
        super(code, url);
    }
}
