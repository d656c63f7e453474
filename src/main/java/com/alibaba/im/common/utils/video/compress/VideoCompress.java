/*
 * Starts an MP4 compression by wrapping a CompressListener in a CompressProcessListener and
 * handing both paths and the quality to a new VideoCompressTask.
 */
package com.alibaba.im.common.utils.video.compress;

import com.alibaba.im.common.utils.video.compress.listener.CompressListener;
import com.alibaba.im.common.utils.video.compress.listener.CompressProcessListener;

public class VideoCompress {
    public static final String TAG = "VideoCompress";
    public static final boolean DEBUG = false;

    /**
     * The task is started before it is returned; a null listener is allowed and turns every
     * callback into a no-op.
     */
    public static VideoCompressTask compressMp4(String srcPath, String destPath, int quality, CompressListener listener) {
        VideoCompressTask task = new VideoCompressTask(new CompressProcessListener() {
            @Override
            public void onStart() {
                if(listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onProgress(float percent) {
                if(listener != null) {
                    listener.onProgress(percent);
                }
            }

            @Override
            public void onFinish(boolean result, int tryMuxFrame, int successBefore, int successAfter, int originVideoWidth, int originVideoHeight, int outputVideoWidth, long elapse) {
                if(listener != null) {
                    if(result){
                        listener.onSuccess(tryMuxFrame,successBefore,successAfter,originVideoWidth,originVideoHeight,outputVideoWidth,elapse);
                    } else {
                        listener.onFail(tryMuxFrame,successBefore,successAfter,originVideoWidth,originVideoHeight,outputVideoWidth,elapse);

                    }
                }
            }
        });
        task.execute(srcPath, destPath, quality);
        return task;
    }

}
