/*
 * Starts an asynchronous video compression and relays its start, progress and finish callbacks to
 * a caller's listener.
 */
package unnamed;

import com.alibaba.im.common.utils.video.compress.VideoCompressTask;
import com.alibaba.im.common.utils.video.compress.listener.CompressListener;
import com.alibaba.im.common.utils.video.compress.listener.CompressProcessListener;

public class VideoCompressor {
    public static final String TAG = "VideoCompress";
    public static final boolean DEBUG = false;

    /**
     * Passes str, str2 and i to the task's execute in that order and returns the task to the
     * caller. A null listener is allowed; callbacks are then dropped.
     */
    public static VideoCompressTask compressVideo(String str, String str2, int i, final CompressListener compressListener) {
        VideoCompressTask videoCompressTask = new VideoCompressTask(new CompressProcessListener() {
            @Override // android.alibaba.support.video.compress.listner.CompressProcessListener
            public void onFinish(boolean z, int i2, int i3, int i4, int i5, int i6, int i7, long j) {
                CompressListener compressListener2 = compressListener;
                if (compressListener2 != null) {
                    if (z) {
                        compressListener2.onSuccess(i2, i3, i4, i5, i6, i7, j);
                    } else {
                        compressListener2.onFail(i2, i3, i4, i5, i6, i7, j);
                    }
                }
            }

            @Override // android.alibaba.support.video.compress.listner.CompressProcessListener
            public void onProgress(float f) {
                CompressListener compressListener2 = compressListener;
                if (compressListener2 != null) {
                    compressListener2.onProgress(f);
                }
            }

            @Override // android.alibaba.support.video.compress.listner.CompressProcessListener
            public void onStart() {
                CompressListener compressListener2 = compressListener;
                if (compressListener2 != null) {
                    compressListener2.onStart();
                }
            }
        });
        videoCompressTask.execute(str, str2, Integer.valueOf(i));
        return videoCompressTask;
    }
}
