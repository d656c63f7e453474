/*
 * Runs VideoCompressController.convertVideo on a background thread and forwards progress to the
 * listener on the UI thread. When done, it reports the computed CompressFactor with a success
 * flag, or all zeros when no factor exists. The arguments are source path, destination path and
 * level as an Integer, in that order.
 */
package com.alibaba.im.common.utils.video.compress;

import android.alibaba.support.video.compress.listner.InnerProgressListener;
import android.os.AsyncTask;

import com.alibaba.im.common.utils.video.compress.listener.CompressProcessListener;

public class VideoCompressTask extends AsyncTask<Object, Float, CompressFactor> {

    private CompressProcessListener mListener;

    public VideoCompressTask(CompressProcessListener progressListener) {
        mListener = progressListener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (null != mListener) {
            mListener.onStart();
        }
    }

    @Override
    public CompressFactor doInBackground(Object... strings) {
        // Becomes false only when an exception is thrown, including a bad argument cast; the
        // boolean returned by convertVideo is not read.
        boolean success = true;
        VideoCompressController controller = new VideoCompressController();
        try {
            String videoPath = (String) strings[0];
            String path = (String) strings[1];
            int level = (Integer) strings[2];
            controller.convertVideo(videoPath, path, level, new InnerProgressListener() {
                @Override
                public void onProgress(float percent) {
                    publishProgress(percent);
                }
            });
        } catch (Exception e) {
            success = false;
        }

        // Null when convertVideo returned before computing a factor, or when argument casting
        // failed first.
        CompressFactor factor = controller.getCompressFactor();
        if (factor != null) {
            factor.result = success;
        }
        return factor;
    }


    @Override
    public void onPostExecute(CompressFactor result) {
        super.onPostExecute(result);
        if (null != mListener) {
            if (null != result) {
                // Duration is converted from microseconds to whole seconds by integer division,
                // e.g. 12500000 gives 12.
                mListener.onFinish(result.result, result.originalWidth, result.originalHeight,
                            result.targetWidth, result.targetHeight, result.originalBitRate, result.bitRate, (result.duration / 1000000));
            } else {
                mListener.onFinish(false, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (mListener != null) {
            mListener.onProgress(values[0]);
        }
    }
}
