/*
 * Transcodes a video from a file path or content URI into an MPEG-4 file with a smaller
 * "video/avc" stream, and copies the audio samples across without decoding them. compressMp4 runs
 * transcodeVideo on a background job, which checks the paths, computes target size and bitrate,
 * and opens two extractors and a muxer. It then starts an asynchronous decoder and encoder;
 * decoded frames are drawn through an EGL surface into the encoder's input surface. When the
 * encoder reports its output format, the tracks are added and the muxer starts, which triggers a
 * separate audio-copy job. Timing, success and failure go as messages to a main-looper Handler,
 * and whichever track finishes second calls writeTracksDone, which posts success at most once.
 */
package com.alibaba.im.common.utils.video.compress;

import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.utils.ImInputUtils;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.EglInputSurface;

/**
 * Holds the codec, extractor and muxer state for one compression run; mHasPostSuccess and the two
 * done flags are never cleared, so the state carries over if compressMp4 is called again on the
 * same instance.
 */
public class VideoCompressAsyncParallel {
    private static final String TAG = "VideoCompressAsyncParallel";
    private MediaExtractor mVideoExtractor;
    private MediaExtractor mAudioExtractor;
    private MediaCodec mDecoder, mEncoder;
    private MediaMuxer mMediaMuxer;
    private EglInputSurface mInputSurface;
    /**
     * Set from different callbacks, video by the encoder output callback and audio by the audio
     * job's success callback or by the format-change callback when there is no audio;
     * writeTracksDone runs only once both are true.
     */
    private boolean mWriteVideoTrackDone, mWriteAudioTrackDone;
    /**
     * Read and written only under LOCK in writeTracksDone, so the success message is posted at
     * most once even if both tracks finish together.
     */
    private boolean mHasPostSuccess;
    /**
     * Assigned in compressMp4 before any job starts; every notify method posts to it, so none of
     * them may run before compressMp4.
     */
    private Handler mProgressHandler;
    /**
     * Decoder callbacks run on this thread's looper; releaseCoder quits it after the decoder is
     * stopped.
     */
    private HandlerThread mDecoderOutputThread;
    private final Object LOCK = new Object();
    /**
     * Filled by parseAndComputeParams; it supplies the encoder's and the muxer's width, height and
     * bitrate, and it is the payload of the success and failure messages, so a failure before it
     * is computed posts null.
     */
    private CompressFactor mCompressFactor;
    private static final String MIME_TYPE = "video/avc";
    /**
     * Requested encoder frame rate; KEY_I_FRAME_INTERVAL below is in seconds, so a sync frame is
     * requested every 10 seconds.
     */
    private static final int FRAME_RATE = 25;
    private static final int IFRAME_INTERVAL = 10;
    /**
     * Taken when each track starts writing; trackConsume reports the elapsed milliseconds when
     * that track ends.
     */
    private long mWriteVideoTrackStartTime, mWriteAudioTrackStartTime;

    /**
     * Returns true only when both paths are non-empty and the source is either a content URI or a
     * readable file; content URIs skip the readability check, and each rejection reports its own
     * detail.
     */
    private boolean checkIllegal(String sourcePath, String targetPath) {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            trackFailed("PathIllegal");
            return false;
        }
        if (!MediaStoreUtil.isContentUri(sourcePath)) {
            boolean canRead = new File(sourcePath).canRead();
            if (!canRead) {
                trackFailed("FailCannotRead");
            }
            return canRead;
        }
        return true;
    }

    private boolean parseAndComputeParams(String path) {
        // Target width, height and bitrate must all be positive or the run stops here.
        mCompressFactor = CompressFactor.computeCompressFactorNew(path);
        boolean result = mCompressFactor.targetWidth > 0 && mCompressFactor.targetHeight > 0 &&
                mCompressFactor.bitRate > 0;
        if (!result) {
            trackFailed("ComputeTargetWrong");
        }
        // Posted before returning, so the original frame rate is recorded even when the computed
        // targets are rejected.
        mProgressHandler.obtainMessage(VideoCompressAsyncParallelHandler.COMPRESS_ORIGIN_FRAME_RATE,
                (long) mCompressFactor.originalFrameRate).sendToTarget();
        return result;
    }

    /**
     * Two separate extractors over the same source let video decoding and audio copying advance
     * independently on different threads; each later selects its own track.
     */
    private void initExtractors(String path) throws Exception {
        mVideoExtractor = new MediaExtractor();
        mAudioExtractor = new MediaExtractor();
        if (MediaStoreUtil.isContentUri(path)) {
            Uri uri = Uri.parse(path);
            mVideoExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), uri, null);
            mAudioExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), uri, null);
        } else {
            mVideoExtractor.setDataSource(path);
            mAudioExtractor.setDataSource(path);
        }
    }

    private void initMuxer(String outputPath) throws IOException {
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * The handler stores the milliseconds since the previous marker under this key, so each marker
     * times one setup step.
     */
    private void notifyCompressTimeMonitor(String ut) {
        mProgressHandler.obtainMessage(VideoCompressAsyncParallelHandler.COMPRESS_TIME_MONITOR, ut).sendToTarget();
    }

    /**
     * Releases before posting, so the muxer has been stopped and the MP4 finished before the
     * handler reports the file.
     */
    private void notifyCompressSuccess() {
        releaseCoder();
        mProgressHandler.obtainMessage(VideoCompressAsyncParallelHandler.COMPRESS_SUCCESS, mCompressFactor)
                .sendToTarget();
    }

    /**
     * Can be reached from several callbacks and jobs; releaseCoder nulls each field it frees, so a
     * repeated call skips what was already released.
     */
    private void notifyCompressFailed() {
        mProgressHandler.obtainMessage(VideoCompressAsyncParallelHandler.COMPRESS_FAILED, mCompressFactor)
                .sendToTarget();
        releaseCoder();
    }

    /**
     * Each codec release sits in its own try block so a failing stop does not keep later objects
     * from being released; the muxer's stop has an inner try because MediaMuxer.stop throws when
     * the muxer never started, and release must still run.
     */
    private void releaseCoder() {
        if (mVideoExtractor != null) {
            mVideoExtractor.release();
            mVideoExtractor = null;
        }
        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            mAudioExtractor = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        try {
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception ignore) {
        }
        if (mDecoderOutputThread != null) {
            // quitSafely lets messages already due on the decoder thread finish before its looper
            // exits.
            mDecoderOutputThread.quitSafely();
            mDecoderOutputThread = null;
        }
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception ignore) {
        }
        try {
            if (mMediaMuxer != null) {
                try {
                    mMediaMuxer.stop();
                } catch (Exception ignore) {
                }
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports a monitor event keyed by detail and, in debug builds, logs it.
     */
    private void trackFailed(String detail) {
        ImUtils.monitorUT("VideoCompressAsyncParallelFailed", new TrackMap("detail", detail));
        if (ImLog.debug()) {
            ImLog.dMsg("VideoCompressAsyncParallelFailed", "detail: " + detail);
        }
    }

    private void trackFailedWithErrorMsg(String detail, String errorMsg) {
        ImUtils.monitorUT("VideoCompressAsyncParallelFailed", new TrackMap("detail", detail)
                .addMap("errorMsg", errorMsg));
        if (ImLog.debug()) {
            ImLog.dMsg("VideoCompressAsyncParallelFailed", "detail: " + detail + ", errorMsg: " + errorMsg);
        }
    }

    /**
     * Video and audio durations go to separate event names.
     */
    private void trackConsume(long consume, boolean isAudio) {
        if (isAudio) {
            ImUtils.monitorUT("VideoCompressAsyncParallelConsumeAudio", new TrackMap("consume",
                    String.valueOf(consume)));
        } else {
            ImUtils.monitorUT("VideoCompressAsyncParallelConsumeVideo", new TrackMap("consume",
                    String.valueOf(consume)));
        }
    }

    /**
     * A true result only means the pipelines were started; completion or failure arrives later
     * through the codec and audio callbacks. A false result or an exception from setup makes
     * compressMp4 post failure.
     */
    @RequiresApi(api = 23)
    private boolean transcodeVideo(String sourcePath, String targetPath) throws Exception {
        // Begin.
        if (!checkIllegal(sourcePath, targetPath)) {
            return false;
        }
        notifyCompressTimeMonitor("1_CheckIllegal");
        // Parse and compute.
        if (!parseAndComputeParams(sourcePath)) {
            return false;
        }
        notifyCompressTimeMonitor("2_ParseAndCompute");
        // Init video & audio extractor and muxer.
        initExtractors(sourcePath);
        initMuxer(targetPath);
        notifyCompressTimeMonitor("3_initExtractorsAndMuxer");
        // Begin writing video track.
        mWriteVideoTrackStartTime = SystemClock.elapsedRealtime();
        // Fired from doEncoderOutputFormatChanged after the muxer has started with the audio
        // track, because writeSampleData needs a started muxer; only then does the audio copy
        // begin.
        return writeVideoTrackAsync(new WriteTrackCallback() {
            @Override
            public void onMuxerStarted(int muxerAudioTrackIndex, int maxAudioBufferSize) {
                mWriteAudioTrackStartTime = SystemClock.elapsedRealtime();
                writeAudioTrackAsync(muxerAudioTrackIndex, maxAudioBufferSize);
            }
        });
    }

    /**
     * The EGL context is made current on this thread while the surface and decoder are set up,
     * then unbound so the decoder output thread can bind it per frame, since an EGL context is
     * current on one thread at a time. Returning false leaves the thread running until the failure
     * path calls releaseCoder.
     */
    @RequiresApi(api = 23)
    private boolean writeVideoTrackAsync(@NonNull WriteTrackCallback callback) throws Exception {
        // Create decoder output thread.
        HandlerThread decoderOutputThread = new HandlerThread("DecoderOutputThread");
        mDecoderOutputThread = decoderOutputThread;
        decoderOutputThread.start();
        Handler decoderOutputThreadHandler = new Handler(decoderOutputThread.getLooper());
        notifyCompressTimeMonitor("4_CreateDecoderOutputThread");
        // Create encoder on common thread.
        createEncoder(callback);
        if (mEncoder == null) {
            trackFailed("EncoderCreateFailed");
            return false;
        }

        notifyCompressTimeMonitor("5_CreateVideoEncoder");
        // Create input surface and bind to current EGL context.
        mInputSurface = new EglInputSurface(mEncoder.createInputSurface());
        mInputSurface.makeCurrent();
        mInputSurface.setup();

        notifyCompressTimeMonitor("6_CreateInputSurface");
        // Create decoder with callbacks on the decoder output thread.
        createDecoder(decoderOutputThreadHandler);
        // mDecoder stays null when createDecoder finds no video track.
        if (mDecoder == null) {
            trackFailed("DecoderCreateFailed");
            return false;
        }

        notifyCompressTimeMonitor("7_CreateVideoDecoder");
        // Unbind current EGL context.
        mInputSurface.makeUnCurrent();

        notifyCompressTimeMonitor("8_UnbindEGLContext");
        // Start encoder and decoder.
        mEncoder.start();
        mDecoder.start();

        notifyCompressTimeMonitor("9_StartVideoEncoderAndDecoder");
        return true;
    }

    /**
     * The one-element array is shared by the format-change and output callbacks and holds the
     * muxer's video track index, starting at the no-track sentinel. Failures in format handling
     * and codec errors post failure; errors while handling an output buffer are only tracked.
     */
    @RequiresApi(api = 23)
    private void createEncoder(@NonNull WriteTrackCallback callback) throws Exception {
        final int[] muxerVideoTrackIndex = {MEDIA_TYPE_NOT_AUDIO_VIDEO};
        MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(MIME_TYPE,
                mCompressFactor.targetWidth, mCompressFactor.targetHeight);
        // Set encoder format, including color format, bitrate, frame rate and i frame interval.
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mCompressFactor.bitRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                // Input surface mode, no input buffer.
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                try {
                    muxerVideoTrackIndex[0] = doEncoderOutputBufferAvailable(index, info, muxerVideoTrackIndex[0]);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("EncoderOutputBufferAvailableError", e.getMessage());
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                notifyCompressFailed();
                trackFailedWithErrorMsg("EncoderError", e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                try {
                    muxerVideoTrackIndex[0] = doEncoderOutputFormatChanged(muxerVideoTrackIndex[0], callback);
                } catch (Exception e) {
                    notifyCompressFailed();
                    trackFailedWithErrorMsg("EncoderOutputFormatChangedError", e.getMessage());
                }
            }
        });

        // Configured with no output surface; the input surface is created from this configured
        // encoder afterwards.
        mEncoder.configure(outputVideoFormat, null, null, MediaCodec
                .CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Selects and rewinds the video track on mVideoExtractor, then routes decoded frames to
     * mInputSurface's surface, so mInputSurface must exist first. All callbacks run on the given
     * handler's thread; decoder errors are tracked but post no failure.
     */
    @RequiresApi(api = 23)
    private void createDecoder(Handler handler) throws Exception {
        int videoTrackIndex = getVideoTrackIndexAndSeek();
        if (videoTrackIndex < 0) {
            trackFailed("VideoTrackIndexWrong");
            return;
        }
        // Init video format.
        MediaFormat inputVideoFormat = mVideoExtractor.getTrackFormat(videoTrackIndex);
        String mime = inputVideoFormat.getString(MediaFormat.KEY_MIME);
        // Create decoder.
        mDecoder = MediaCodec.createDecoderByType(mime);
        mDecoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                // run on new thread.
                try {
                    doDecoderInputBufferAvailable(index);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("DecoderInputBufferAvailableError", e.getMessage());
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                // run on new thread.
                try {
                    doDecoderOutputBufferAvailable(index, info);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("DecoderOutputBufferAvailableError", e.getMessage());
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                // run on new thread.
                trackFailedWithErrorMsg("DecoderError", e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            }
        }, handler);

        mDecoder.configure(inputVideoFormat, mInputSurface.getSurface(), null, 0);
    }

    /**
     * Copies one compressed sample with its timestamp into the decoder and advances; once
     * readSampleData returns a negative size the extractor is exhausted and an empty end-of-stream
     * buffer is queued instead.
     */
    private void doDecoderInputBufferAvailable(int index) {
        // Read input buffer sample data and source time.
        ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);
        int size = mVideoExtractor.readSampleData(inputBuffer, 0);
        if (size >= 0) {
            long sampleTime = mVideoExtractor.getSampleTime();
            // Queue input buffer.
            mDecoder.queueInputBuffer(index, 0, size, sampleTime, 0);
            mVideoExtractor.advance();
        } else {
            mDecoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec
                    .BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * For a non-empty buffer, releasing with render true sends the frame to mInputSurface's
     * surface; the frame is then drawn, timestamped and swapped into the encoder. Presentation
     * time goes from microseconds to nanoseconds, e.g. 40000 µs becomes 40000000 ns.
     */
    private void doDecoderOutputBufferAvailable(int index, @NonNull MediaCodec.BufferInfo info) {
        boolean doRender = info.size > 0 && index >= 0;
        if (doRender) {
            // Bind the EGL context to this thread before rendering.
            mInputSurface.makeCurrent();
            // Render the decoded frame to the surface.
            mDecoder.releaseOutputBuffer(index, true);
            try {
                mInputSurface.awaitNewImage();
                mInputSurface.drawImage();
                mInputSurface.setPresentationTime(info.presentationTimeUs * 1000);
                mInputSurface.swapBuffers();
            } catch (Exception e) {
                trackFailedWithErrorMsg("RenderError", e.getMessage());
            } finally {
                // Once render finish, unbind render thread EGL context.
                mInputSurface.makeUnCurrent();
            }
        }

        // A surface-input encoder gets end of stream through signalEndOfInputStream instead of a
        // flagged input buffer, so the decoder's EOS is forwarded this way.
        if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            mEncoder.signalEndOfInputStream();
        }
    }

    /**
     * Returns the muxer video track index, possibly newly set, which the caller stores back in the
     * shared array. Buffers of size 0 or 1 are not written; codec-config buffers are dropped once
     * the track exists, and the first larger buffer seen before a track exists, whatever its
     * flags, goes to setCsdAndStartMuxer. Every buffer is released afterwards.
     */
    private int doEncoderOutputBufferAvailable(int index, @NonNull MediaCodec
            .BufferInfo info, int videoTrackIndex) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(index);

        if (info.size > 1) {
            if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && videoTrackIndex != MEDIA_TYPE_NOT_AUDIO_VIDEO) {
                // This is where we write out the encoded data to the muxer.
                mMediaMuxer.writeSampleData(videoTrackIndex, encodedData, info);
            } else if (videoTrackIndex == MEDIA_TYPE_NOT_AUDIO_VIDEO) {
                // Save PPS/SPS and start media muxer as soon as possible.
                videoTrackIndex = setCsdAndStartMuxer(encodedData, info);
            }
        }
        mEncoder.releaseOutputBuffer(index, false);
        // The EOS bit is tested on its own, so other flags set alongside it do not hide it.
        // Whichever track finishes second calls writeTracksDone.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            trackConsume(SystemClock.elapsedRealtime() - mWriteVideoTrackStartTime, false);
            mWriteVideoTrackDone = true;
            if (mWriteAudioTrackDone) {
                // Finish writing video & audio track.
                writeTracksDone();
            }
        }
        return videoTrackIndex;
    }

    /**
     * Copies the buffer's payload and scans backwards for the last 00 00 00 01 start code,
     * splitting there: bytes before it become csd-0 and the rest csd-1. Example: size 30 with the
     * 01 byte at index 20 gives 17 bytes and 13 bytes. The loop stops at i == 4, so a start code
     * at offset 0 alone is never matched and the format gets no csd. Only the video track is added
     * here, and MediaMuxer accepts no tracks after start.
     */
    private int setCsdAndStartMuxer(ByteBuffer encodedData, MediaCodec.BufferInfo info) {
        byte[] csd = new byte[info.size];
        ((Buffer) encodedData).limit(info.offset + info.size);
        ((Buffer) encodedData).position(info.offset);
        encodedData.get(csd);

        MediaFormat videoFormat = null;
        ByteBuffer pps = null;
        ByteBuffer sps = null;

        // Try to find the PPS/SPS csd-0 csd-1 buffer as muxer video track format args.
        for (int i = info.size - 1; i > 3; i--) {
            if (csd[i] == 1 && csd[i - 1] == 0 && csd[i - 2] == 0 && csd[i - 3] == 0) {
                pps = ByteBuffer.allocate(i - 3);
                sps = ByteBuffer.allocate(info.size - (i - 3));
                ((Buffer) pps.put(csd, 0, i - 3)).position(0);
                ((Buffer) sps.put(csd, i - 3, info.size - (i - 3))).position(0);
                break;
            }
        }

        videoFormat = MediaFormat.createVideoFormat(MIME_TYPE, mCompressFactor.targetWidth, mCompressFactor.targetHeight);
        if (pps != null && sps != null) {
            videoFormat.setByteBuffer("csd-0", pps);
            videoFormat.setByteBuffer("csd-1", sps);
        }

        // New format for muxer
        int videoTrackIndex = mMediaMuxer.addTrack(videoFormat);
        // Start muxer
        mMediaMuxer.start();
        return videoTrackIndex;
    }

    /**
     * Copies compressed audio samples straight from the extractor to the muxer, reusing one direct
     * buffer sized from the track's maximum input size. The guard stops after 50*60*24*6 = 432000
     * iterations and returns false; otherwise the copy ends when readSampleData returns a negative
     * size and the method returns true.
     */
    @SuppressLint("WrongConstant")
    private boolean writeAudioTrack(int muxerAudioTrackIndex, int maxInputSize) {
        boolean writeFinish = false;
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(maxInputSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int loopCount = 0;
        while (!writeFinish) {
            // Guard against an endless loop.
            if (loopCount++ > 50 * 60 * 24 * 6) {
                trackFailed("DeadLoop");
                return false;
            }
            // Read input buffer sample data.
            info.size = mAudioExtractor.readSampleData(inputBuffer, 0);
            if (info.size < 0) {
                info.size = 0;
                writeFinish = true;
            } else {
                // Get source buffer time and write it to muxer track.
                info.presentationTimeUs = mAudioExtractor.getSampleTime();
                info.offset = 0;
                info.flags = mAudioExtractor.getSampleFlags();

                mMediaMuxer.writeSampleData(muxerAudioTrackIndex, inputBuffer, info);
                mAudioExtractor.advance();
            }
        }
        return true;
    }

    /**
     * Rejects a negative muxer track index or a non-positive buffer size with a failure post, then
     * runs the copy on a background job; a true result marks audio done and calls writeTracksDone
     * if video already finished, while false or an exception posts failure.
     */
    private void writeAudioTrackAsync(int muxerAudioTrackIndex, int maxInputSize) {
        if (muxerAudioTrackIndex < 0) {
            notifyCompressFailed();
            trackFailed("MuxerAudioTrackIndexWrong");
            return;
        }
        if (maxInputSize <= 0) {
            notifyCompressFailed();
            trackFailed("MaxBufferSizeWrong");
            return;
        }
        TaskFactory.forJob(new Job<Boolean>() {
            @Override
            public Boolean doJob() {
                return writeAudioTrack(muxerAudioTrackIndex, maxInputSize);
            }
        }).success(new Success<Boolean>() {
            @Override
            public void result(Boolean isSuccess) {
                if (isSuccess != null && isSuccess) {
                    trackConsume(SystemClock.elapsedRealtime() - mWriteAudioTrackStartTime, true);
                    mWriteAudioTrackDone = true;
                    if (mWriteVideoTrackDone) {
                        // Finish writing video & audio track.
                        writeTracksDone();
                    }
                } else {
                    notifyCompressFailed();
                    trackFailed("WriteAudioTrackAsyncResultFalse");
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                notifyCompressFailed();
                trackFailedWithErrorMsg("WriteAudioTrackAsyncError", e.getMessage());
            }
        }).fireAsync();
    }

    /**
     * Both completion paths can reach this, possibly at once; LOCK and mHasPostSuccess ensure the
     * final marker and success are posted once.
     */
    private void writeTracksDone() {
        // Finish video & audio track.
        synchronized (LOCK) {
            if (!mHasPostSuccess) {
                notifyCompressTimeMonitor("10_FinishVideoAndAudioTrackWrite");
                notifyCompressSuccess();
                mHasPostSuccess = true;
            }
        }
    }

    /**
     * Returns -1 when the source has no video track; otherwise selects it and seeks to the sync
     * sample at or before time 0 so decoding starts on a decodable frame.
     */
    private int getVideoTrackIndexAndSeek() {
        int videoTrackIndex = selectTrack(mVideoExtractor, false);
        if (videoTrackIndex < 0) {
            return -1;
        }
        if (mVideoExtractor == null) {
            mVideoExtractor = new MediaExtractor();
        }
        mVideoExtractor.selectTrack(videoTrackIndex);
        mVideoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return videoTrackIndex;
    }

    /**
     * Same as the video version, on mAudioExtractor and the first audio track.
     */
    private int getAudioTrackIndexAndSeek() {
        int audioTrackIndex = selectTrack(mAudioExtractor, true);
        if (audioTrackIndex < 0) {
            return -1;
        }
        if (mAudioExtractor == null) {
            mAudioExtractor = new MediaExtractor();
        }
        mAudioExtractor.selectTrack(audioTrackIndex);
        mAudioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return audioTrackIndex;
    }

    /**
     * Returns the first track whose MIME starts with the requested prefix, or the negative
     * sentinel when none does; callers test for a negative result.
     */
    private int selectTrack(MediaExtractor extractor, boolean isAudio) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (isAudio) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else {
                if (mime.startsWith("video/")) {
                    return i;
                }
            }
        }
        return MEDIA_TYPE_NOT_AUDIO_VIDEO;
    }

    /**
     * Adds the encoder's current output format as a muxer track only if no track is recorded yet;
     * otherwise returns the existing index.
     */
    private int addVideoTrack(int videoTrackIndex) {
        if (videoTrackIndex == MEDIA_TYPE_NOT_AUDIO_VIDEO) {
            MediaFormat newVideoFormat = mEncoder.getOutputFormat();
            videoTrackIndex = mMediaMuxer.addTrack(newVideoFormat);
        }
        return videoTrackIndex;
    }

    /**
     * The audio track's format comes from the source extractor, so audio keeps its original codec.
     * The extractor index is replaced by the muxer's index, the muxer starts, and the callback
     * starts the audio copy.
     */
    private int addAudioTrackAndStartMuxer(int audioTrackIndex, @NonNull WriteTrackCallback callback) {
        // Start muxer after video encode output format changed.
        MediaFormat trackFormat = mAudioExtractor.getTrackFormat(audioTrackIndex);
        audioTrackIndex = mMediaMuxer.addTrack(trackFormat);
        // getInteger throws when the key is absent, and that exception reaches the format-change
        // callback, which posts failure.
        int audioMaxInputSize = trackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        mMediaMuxer.start();
        callback.onMuxerStarted(audioTrackIndex, audioMaxInputSize);
        return audioTrackIndex;
    }

    /**
     * Order matters: the video track, then the audio track, must both be added before the muxer
     * starts. A source without an audio track starts the muxer with the video track alone.
     */
    private int doEncoderOutputFormatChanged(int videoTrackIndex, @NonNull WriteTrackCallback callback) {
        // Register video track for muxer.
        videoTrackIndex = addVideoTrack(videoTrackIndex);
        if (videoTrackIndex < 0) {
            notifyCompressFailed();
            trackFailed("MuxerVideoTrackIndexWrong");
            return MEDIA_TYPE_NOT_AUDIO_VIDEO;
        }

        int audioTrackIndex = getAudioTrackIndexAndSeek();
        if (audioTrackIndex < 0) {
            // A source without an audio track is written with its video track only.
            mWriteAudioTrackDone = true;
            // No audio callback fires on this path; because mWriteAudioTrackDone is already true,
            // the video end of stream alone triggers writeTracksDone.
            mMediaMuxer.start();
            return videoTrackIndex;
        }

        audioTrackIndex = addAudioTrackAndStartMuxer(audioTrackIndex, callback);
        if (audioTrackIndex < 0) {
            notifyCompressFailed();
            trackFailed("MuxerAudioTrackIndexWrong");
            return MEDIA_TYPE_NOT_AUDIO_VIDEO;
        }
        return videoTrackIndex;
    }

    /**
     * Runs on the main looper and turns the worker's messages into ImInputUtils.onVideoCompressed
     * calls, collecting per-step timings into trackMap for one source and output file.
     */
    public static class VideoCompressAsyncParallelHandler extends Handler {
        private final String sourcePath;
        private final File compressFile;
        private final String thumbnailPath;
        private final ImInputUtils.MediaCompressCallback callback;
        private final TrackMap trackMap;

        public static final int COMPRESS_BEFORE = 0;
        public static final int COMPRESS_SUCCESS = 1;
        public static final int COMPRESS_FAILED = 2;
        public static final int COMPRESS_TIME_MONITOR = 3;
        public static final int COMPRESS_ORIGIN_FRAME_RATE = 4;

        /**
         * startTime is set by COMPRESS_BEFORE; monitorLatestTime moves forward with every time
         * marker.
         */
        private long monitorLatestTime, startTime;

        public VideoCompressAsyncParallelHandler(String sourcePath, File compressFile, String thumbnailPath,
                                                 ImInputUtils.MediaCompressCallback callback) {
            super(Looper.getMainLooper());
            this.sourcePath = sourcePath;
            this.compressFile = compressFile;
            this.thumbnailPath = thumbnailPath;
            this.callback = callback;
            this.startTime = 0L;
            this.monitorLatestTime = 0L;

            // Init track map.
            trackMap = new TrackMap("CompressMode", "AsyncParallel");
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case COMPRESS_SUCCESS:
                    if (msg.obj instanceof CompressFactor) {
                        CompressFactor factor = (CompressFactor) msg.obj;
                        long wholeTime = SystemClock.elapsedRealtime() - startTime;
                        // Duration is integer-divided by 1,000,000, e.g. 12500000 becomes 12.
                        ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, factor.originalWidth,
                                factor.originalHeight, factor.targetWidth, factor.targetHeight,
                                factor.originalBitRate, factor.bitRate, factor.duration / 1000 / 1000,
                                wholeTime, callback);

                        // Track monitor.
                        trackMap.addMap("wholeTime", wholeTime);
                        ImUtils.monitorUT("VideoCompressAsyncParallelTimeMonitor", trackMap);
                        if (ImLog.debug()) {
                            ImLog.dMsg("VideoCompressAsyncParallelTimeMonitor", trackMap.toString());
                        }
                    } else {
                        // A success message without a CompressFactor reports all zeros, the same
                        // as a failure.
                        ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, 0,
                                0, 0, 0, 0, 0, 0, 0, callback);
                    }
                    break;

                case COMPRESS_FAILED:
                    ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, 0,
                            0, 0, 0, 0, 0, 0, 0, callback);
                    break;

                case COMPRESS_BEFORE:
                    // Resets both clocks so the first marker and wholeTime are measured from job
                    // start.
                    monitorLatestTime = startTime = SystemClock.elapsedRealtime();
                    break;

                case COMPRESS_TIME_MONITOR:
                    long now = SystemClock.elapsedRealtime();
                    // Example: COMPRESS_BEFORE at 1000 ms and "1_CheckIllegal" at 1040 ms store 40
                    // under "1_CheckIllegal" and move the mark to 1040.
                    trackMap.addMap(String.valueOf(msg.obj), now - monitorLatestTime);
                    monitorLatestTime = now;
                    break;

                case COMPRESS_ORIGIN_FRAME_RATE:
                    trackMap.addMap("frameRate", String.valueOf(msg.obj));
                    break;
            }
        }
    }

    /**
     * Entry point: without a handler nothing is transcoded and only a failure is tracked. A true
     * job result does nothing here, since completion is reported later by the codec and audio
     * callbacks; false, null or an exception posts failure and releases everything.
     */
    public void compressMp4(String sourcePath, String targetPath, VideoCompressAsyncParallelHandler handler) {
        this.mProgressHandler = handler;

        if (mProgressHandler != null) {
            TaskFactory.forJob(new Job<Boolean>() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public Boolean doJob() throws Exception {
                    // Mark compress start time.
                    handler.sendEmptyMessage(VideoCompressAsyncParallelHandler.COMPRESS_BEFORE);
                    return transcodeVideo(sourcePath, targetPath);
                }
            }).success(new Success<Boolean>() {
                @Override
                public void result(Boolean result) {
                    if (result == null || !result) {
                        notifyCompressFailed();
                        trackFailed("TranscodeVideoResultFalse");
                    }
                }
            }).error(new android.nirvana.core.async.contracts.Error() {
                @Override
                public void error(Exception e) {
                    notifyCompressFailed();
                    trackFailedWithErrorMsg("TranscodeVideoError", e.getMessage());
                }
            }).fireAsync();
        } else {
            trackFailed("NullProgressHandler");
            if (ImLog.debug()) {
                ImLog.dMsg("VideoCompressAsyncParallelFailed", "NullProgressHandler");
            }
        }
    }

    /**
     * Negative no-track marker shared by selectTrack and the muxer track index, so every negative
     * check also catches it.
     */
    private static final int MEDIA_TYPE_NOT_AUDIO_VIDEO = -233;

    /**
     * Called once the muxer has started with both tracks, passing the muxer's audio track index
     * and the source's maximum sample size for the copy buffer.
     */
    public interface WriteTrackCallback {
        void onMuxerStarted(int muxerAudioTrackIndex, int maxAudioBufferSize);
    }
}
