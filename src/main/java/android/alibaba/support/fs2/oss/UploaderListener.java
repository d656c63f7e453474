package android.alibaba.support.fs2.oss;

/** Progress (0-100) and outcome of one OSS upload; success reports the object key it was stored under. */
public interface UploaderListener {
    void onProgress(int percent);

    void onUploadFail(String error);

    void onUploadSuccess(String uploadPath);
}
