package android.alibaba.support.video.compress.listner;

/** Progress of a video conversion as it runs, in percent of the video's length. */
public interface InnerProgressListener {

    void onProgress(float percent);
}
