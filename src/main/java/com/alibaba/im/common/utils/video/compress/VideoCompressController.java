/*
 * Re-encodes a video, given as a file path or content URI, into an MPEG-4 file with H.264 video at
 * a width, height and bit rate computed by CompressFactor, and copies the first audio track
 * unchanged. convertVideo opens two extractors on the same source and adds the audio track to the
 * muxer. writeVideoTrack then decodes frames onto an EGL surface that feeds the encoder, writes
 * the encoder output and starts the muxer once the video track is known. writeAudioTrack
 * afterwards copies raw audio samples into the running muxer. Codecs, extractors, surface and
 * muxer are shared fields that releaseCoder frees after the conversion finishes or throws.
 */
package com.alibaba.im.common.utils.video.compress;

import android.alibaba.support.video.compress.listner.InnerProgressListener;
import android.alibaba.track.base.model.TrackMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.InputSurface;

public class VideoCompressController {

    public static final String MIME_TYPE = "video/avc";
    private InputSurface mInputSurface = null;
    private MediaCodec mEncoder = null;
    private MediaCodec mDecoder = null;
    private MediaExtractor mVideoExtractor = null;
    private MediaExtractor mAudioExtractor = null;
    private MediaMuxer mMediaMuxer = null;
    private CompressFactor mCompressFactor = null;
    /**
     * Created in prepareEncoder and reused for encoder output, decoder output and later audio
     * copying, so each dequeue overwrites whatever the previous one stored.
     */
    private MediaCodec.BufferInfo mBufferInfo = null;
    private static final String TAG = "VideoCompress";
    /**
     * Every dequeue call waits at most this long before reporting that nothing is ready.
     */
    private static final int TIMEOUT_USEC = 2500; // 2.5ms
    private static final int FRAME_RATE = 25;
    private static final int IFRAME_INTERVAL = 10; // 10 seconds between I-frames
    /**
     * Upper bound on outer-loop passes in writeVideoTrack (the product is 432000); exceeding it
     * throws instead of spinning forever.
     */
    private static final int LOOP_NUM_THRESHOLD = 20 * 60 * 60 * 6;
    /**
     * Returned by selectTrack when no track matches, and also used in writeVideoTrack to mean that
     * no muxer video track has been added yet.
     */
    private static final int MEDIATYPE_NOT_AUDIO_VIDEO = -233;

    /**
     * Builds the surface-to-surface pipeline: the encoder takes frames from an input surface, and
     * the decoder renders onto that same surface, so decoded frames pass through GL into the
     * encoder without being copied into byte buffers.
     */
    private void prepareEncoder(MediaFormat srcVideoFormat, int dstVideoWidth, int dstVideoHeight, int dstVideoBitRate) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat outputVideoFormat =
                MediaFormat.createVideoFormat(MIME_TYPE, dstVideoWidth, dstVideoHeight);

        // Surface color format means the encoder reads its input from createInputSurface rather
        // than from queued byte buffers.
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, dstVideoBitRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Android requires createInputSurface to be called after configure and before start, which
        // this order follows.
        mInputSurface = new InputSurface(mEncoder.createInputSurface());
        mInputSurface.eglSetup();

        mEncoder.start();

        mDecoder = MediaCodec.createDecoderByType(srcVideoFormat.getString(MediaFormat.KEY_MIME));
        mInputSurface.makeCurrent(); //mDecoder.configure must be after mInputSurface.makeCurrent
        mDecoder.configure(srcVideoFormat, mInputSurface.getSurface(), null, 0);
        mDecoder.start();
    }

    /**
     * Each resource is released only when non-null and then set to null, so a second call does
     * nothing. If muxer stop throws, release still runs in the finally block and the exception
     * propagates to the caller.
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

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }

        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        if (mMediaMuxer != null) {
            try {
                mMediaMuxer.stop();
            } finally {
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the requested prefix; later
     * matching tracks are ignored.
     */
    private int selectTrack(MediaExtractor extractor, boolean isAudioTrack) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (isAudioTrack) {
                if (mime.startsWith("audio/")) {
                    return i;
                }
            } else {
                if (mime.startsWith("video/")) {
                    return i;
                }
            }

        }
        return MEDIATYPE_NOT_AUDIO_VIDEO;
    }

    /**
     * @param key TrackFailed 具体的错误
     */
    private void trackFailed(String key){
        // Only reports and logs the failure; callers keep going after calling it.
        ImUtils.monitorUT("VideoCompressSyncFailed", new TrackMap("detail", key));
        if(ImLog.debug()){
            ImLog.dMsg("VideoCompressFailed", ("detail: " + key));
        }
    }

    /**
     * Copies compressed audio samples to the muxer without re-encoding, starting from the sync
     * sample at or before trimStartTime (or from 0) and stopping at the end of the track or at the
     * first sample at or past trimEndTime when trimEndTime is not negative. Returns the first
     * sample time when trimStartTime is positive, otherwise -1. The muxer must already be started
     * with audioOutputTrackIndex added.
     */
    private long writeAudioTrack(MediaExtractor audioExtractor, MediaMuxer mediaMuxer, MediaCodec.BufferInfo bufferInfo, long trimStartTime, long trimEndTime, int audioOutputTrackIndex) throws Exception {
        int audioInputTrackIndex = selectTrack(audioExtractor, true);
        if (audioInputTrackIndex >= 0) {
            audioExtractor.selectTrack(audioInputTrackIndex);
            MediaFormat inputFormat = audioExtractor.getTrackFormat(audioInputTrackIndex);
            int MAX_SAMPLE_SIZE = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

            boolean outputDone = false;
            if (trimStartTime > 0) {
                audioExtractor.seekTo(trimStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // Sized to the track's reported maximum sample size so every sample read fits in one
            // buffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);
            long currentTrackPTS = -1L;

            while (!outputDone) {
                // Assumes the loop should stop; only writing a sample or seeing a sample from
                // another track resets this and keeps the loop going.
                outputDone = true;
                int trackIndex = audioExtractor.getSampleTrackIndex();
                if (trackIndex == audioInputTrackIndex) {
                    bufferInfo.size = audioExtractor.readSampleData(buffer, 0);
                    if (bufferInfo.size < 0) {
                        bufferInfo.size = 0;
                    } else {
                        bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                        if (trimStartTime > 0 && currentTrackPTS == -1L) {
                            currentTrackPTS = bufferInfo.presentationTimeUs;
                        }
                        // A negative trimEndTime means no end limit. With trimEndTime 5000000, a
                        // sample stamped 5000000 us ends the copy without being written.
                        if (!(trimEndTime >= 0 && bufferInfo.presentationTimeUs >= trimEndTime)) {
                            outputDone = false;
                            bufferInfo.offset = 0;
                            bufferInfo.flags = audioExtractor.getSampleFlags();

                            mediaMuxer.writeSampleData(audioOutputTrackIndex, buffer, bufferInfo);
                            audioExtractor.advance();
                        }
                    }
                } else if (trackIndex == -1) {
                    outputDone = true;
                } else {
                    outputDone = false;
                }
            }
            audioExtractor.unselectTrack(audioInputTrackIndex);
            return currentTrackPTS;
        } else {
            trackFailed("AudioTrackIndexWrong");
        }
        return -1L;
    }

    /**
     * Decode-render-encode loop. Each outer pass feeds at most one sample to the decoder. The
     * inner loop then drains the encoder, and only when the encoder has nothing ready does it poll
     * the decoder once and render that frame to the surface. The loop ends when the encoder emits
     * its end-of-stream buffer. Returns the time of the first frame kept at or after a positive
     * trimStartTime, otherwise -1. mMediaMuxer must already exist, and every other track must
     * already be added, because the muxer is started here.
     */
    private long writeVideoTrack(MediaExtractor videoExtractor,
                                 CompressFactor compressFactor, InnerProgressListener listener, long trimStartTime,
                                 long trimEndTime) throws RuntimeException, IOException {
        long startTime = SystemClock.elapsedRealtime();
        long currentTrackPTS = -1L;
        int videoInputTrackIndex = selectTrack(videoExtractor, false);
        if (videoInputTrackIndex >= 0) {
            videoExtractor.selectTrack(videoInputTrackIndex);
            if (trimStartTime > 0) {
                videoExtractor.seekTo(trimStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoInputTrackIndex);
            prepareEncoder(inputFormat, compressFactor.targetWidth, compressFactor.targetHeight, compressFactor.bitRate);

            long initCoder = SystemClock.elapsedRealtime();
            mDecoder.getInputBuffers();
            mEncoder.getOutputBuffers();

            boolean outputDone = false;
            boolean inputDone = false;
            boolean decoderDone = false;
            int loopTimes = 0;

            // Checked in two places so the muxer video track is added, and the muxer started, only
            // once.
            int videoOutputTrackIndex = -233;
            while (!outputDone) {
                if (loopTimes > LOOP_NUM_THRESHOLD) {
                    throw new RuntimeException("dead cycle when compress video!");
                }
                loopTimes++;

                // Feed more data to the decoder.
                if (!inputDone) {
                    boolean endOfInput = false;
                    // Only this extractor's selected video track is read. For any other track
                    // index besides -1, nothing is queued on this pass.
                    int trackIndex = videoExtractor.getSampleTrackIndex();
                    if (trackIndex == videoInputTrackIndex) {
                        int inputBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf = mDecoder.getInputBuffer(inputBufIndex);
                            int sampleSize = videoExtractor.readSampleData(inputBuf, 0);
                            if (sampleSize < 0) {
                                // End of stream -- send empty frame with EOS flag set.
                                mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                mDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, videoExtractor.getSampleTime(), 0);
                                videoExtractor.advance();
                            }
                        }
                    } else if (trackIndex == -1) {
                        // -1 means the extractor has no more samples. If no decoder input buffer
                        // frees up within the timeout, inputDone stays false and the end-of-stream
                        // flag is retried on the next pass.
                        endOfInput = true;
                    }

                    if (endOfInput) {
                        int decoderInpuIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (decoderInpuIndex >= 0) {
                            mDecoder.queueInputBuffer(decoderInpuIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                boolean decoderOutputAvailable = !decoderDone;
                boolean encoderOutputAvailable = true;
                // The encoder is polled first on each iteration. Any result other than
                // try-again-later loops straight back, so pending encoded output is drained before
                // another decoded frame is rendered.
                while (decoderOutputAvailable || encoderOutputAvailable) {
                    int encoderOutputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                    switch (encoderOutputBufferIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            encoderOutputAvailable = false;
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat outputFormat = mEncoder.getOutputFormat();
                            // The audio track was added in convertVideo before this point, so both
                            // tracks exist when the muxer starts; MediaMuxer rejects addTrack
                            // after start.
                            if (videoOutputTrackIndex == MEDIATYPE_NOT_AUDIO_VIDEO) {

                                videoOutputTrackIndex = mMediaMuxer.addTrack(outputFormat);
                                //检查视频轨道是否添加成功
                                if (videoOutputTrackIndex < 0) {
                                    trackFailed("MuxerVideoTrackIndexWrong");
                                }
                                mMediaMuxer.start();
                            }
                            break;
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        default:
                            if (encoderOutputBufferIndex < 0) {
                                throw new RuntimeException("unexpected result from mEncoder.dequeueOutputBuffer: " + encoderOutputBufferIndex);
                            }
                            ByteBuffer encoderOutputBuffer = mEncoder.getOutputBuffer(encoderOutputBufferIndex);

                            if (encoderOutputBuffer == null) {
                                throw new RuntimeException("encoderOutputBuffer " + encoderOutputBufferIndex + " was null");
                            } else {
                                //receive SPS and PPS
                                if (mBufferInfo.size > 1) {
                                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                        mMediaMuxer.writeSampleData(videoOutputTrackIndex, encoderOutputBuffer, mBufferInfo);
                                    } else if (videoOutputTrackIndex == MEDIATYPE_NOT_AUDIO_VIDEO) {
                                        byte[] csd = new byte[mBufferInfo.size];
                                        encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                                        encoderOutputBuffer.position(mBufferInfo.offset);
                                        encoderOutputBuffer.get(csd);
                                        ByteBuffer sps = null;
                                        ByteBuffer pps = null;
                                        // Scans backward for the H.264 start code 00 00 00 01
                                        // ending at index i, with i above 3. Bytes before it
                                        // become csd-0, and the start code plus the rest become
                                        // csd-1. Example: 20 config bytes with a start code at
                                        // 12..15 gives i 15, csd-0 bytes 0..11 and csd-1 bytes
                                        // 12..19. A start code at bytes 0..3 is never matched. If
                                        // no start code is found, the format gets no csd buffers.
                                        for (int i = mBufferInfo.size - 1; i > 0 && i > 3; i--) {
                                            if (csd[i] == 1 && csd[i - 1] == 0 && csd[i - 2] == 0 && csd[i - 3] == 0) {
                                                sps = ByteBuffer.allocate(i - 3);
                                                pps = ByteBuffer.allocate(mBufferInfo.size - (i - 3));
                                                sps.put(csd, 0, i - 3).position(0);
                                                pps.put(csd, i - 3, mBufferInfo.size - (i - 3)).position(0);
                                                break;
                                            }
                                        }

                                        MediaFormat outFormat = MediaFormat.createVideoFormat(MIME_TYPE, compressFactor.targetWidth, compressFactor.targetHeight);
                                        if (sps != null && pps != null) {
                                            outFormat.setByteBuffer("csd-0", sps);
                                            outFormat.setByteBuffer("csd-1", pps);
                                        }
                                        videoOutputTrackIndex = mMediaMuxer.addTrack(outFormat);
                                        mMediaMuxer.start();
                                    }
                                }
                                // Read before the decoder dequeue below reuses mBufferInfo. The
                                // encoder's end-of-stream buffer is what ends the outer loop.
                                outputDone = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                mEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                            }
                            break;
                    }
                    // The decoder is polled only once the encoder reports nothing ready.
                    if (encoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        continue;
                    }
                    if (!decoderDone) {
                        int decoderOutputBufferIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                        switch (decoderOutputBufferIndex) {
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                decoderOutputAvailable = false;
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                mDecoder.getOutputFormat();
                                break;
                            default:
                                // Empty decoder buffers, such as a bare end-of-stream buffer, are
                                // released without rendering.
                                boolean doRender = mBufferInfo.size != 0;
                                // With a positive trimEndTime, the first frame at or past it is
                                // dropped and treated as end of stream. Input feeding and decoder
                                // polling stop, and the encoder is signalled below. convertVideo
                                // passes -1, so this branch never runs there.
                                if (trimEndTime > 0 && mBufferInfo.presentationTimeUs >= trimEndTime) {
                                    doRender = false;
                                    mBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    inputDone = true;
                                    decoderDone = true;
                                }

                                // After seeking to a sync sample before trimStartTime, the earlier
                                // frames are decoded only to reach the start and are dropped. The
                                // first frame at or after trimStartTime is kept and its time is
                                // returned.
                                if (trimStartTime > 0 && currentTrackPTS == -1L) {
                                    if (mBufferInfo.presentationTimeUs < trimStartTime) {
                                        doRender = false;
                                    } else {
                                        currentTrackPTS = mBufferInfo.presentationTimeUs;
                                    }
                                }
                                if (decoderOutputBufferIndex < 0) {
                                    throw new RuntimeException("unexpected result from mDecoder.dequeueOutputBuffer: " + decoderOutputBufferIndex);
                                } else {
                                    // Rendering releases the frame to the surface. awaitNewImage
                                    // waits for it to arrive on the GL side, and an exception
                                    // there leaves this frame unencoded.
                                    mDecoder.releaseOutputBuffer(decoderOutputBufferIndex, doRender);
                                    // A frame that cannot be awaited is skipped; the end-of-stream check still runs.
                                    render:
                                    if (doRender) {
                                        try {
                                            mInputSurface.awaitNewImage();
                                        } catch (Exception m) {
                                            break render;
                                        }
                                        mInputSurface.drawImage();
                                        // The surface takes nanoseconds, so source microseconds
                                        // are multiplied by 1000 to keep the original timestamps
                                        // on encoded frames.
                                        mInputSurface.setPresentationTime(mBufferInfo.presentationTimeUs * 1000L);
                                        if(null != listener){
                                            // Percent of duration reached, e.g. 2500000 us into a
                                            // 10000000 us video reports 25.
                                            listener.onProgress((float) mBufferInfo.presentationTimeUs / compressFactor.duration * 100);
                                        }
                                        mInputSurface.swapBuffers();
                                    }
                                }

                                // A decoder end-of-stream stops decoder polling and tells the
                                // surface-fed encoder to finish, which leads to the encoder
                                // end-of-stream buffer that ends the outer loop.
                                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    decoderOutputAvailable = false;
                                    mEncoder.signalEndOfInputStream();
                                }
                                break;
                        }
                    }
                }
            }
            long  finished = SystemClock.elapsedRealtime();
            ImUtils.monitorUT("videoTrackConsume", new TrackMap("wholeTime", String.valueOf((finished - startTime))).addMap("initTools", (initCoder - startTime)).addMap("writeVideoTrack", (finished - initCoder)));

            videoExtractor.unselectTrack(videoInputTrackIndex);
        }else{
            trackFailed("VideoTrackIndexWrong");
        }
        return currentTrackPTS;

    }

    /**
     * Compresses the video at srcPath into dstPath.
     *
     * @return false if a path is empty, the source cannot be read or no valid target size and bit rate can be computed
     */
    public boolean convertVideo(String srcPath, String dstPath, int level, InnerProgressListener listener) throws Exception {
        if(TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)){
            return  false;
        }

        // Content URIs skip the file readability check and are opened through the application
        // context.
        boolean isContentUri = MediaStoreUtil.isContentUri(srcPath);

        if (!isContentUri && !(new File(srcPath).canRead())) {
            return false;
        }
        long start = SystemClock.elapsedRealtime();
        // Switches between the two size and bit-rate computations; level is used only by the older
        // one.
        if(ImAbUtils.getVideoCompressComputeTargetNewAb()){
            mCompressFactor = CompressFactor.computeCompressFactorNew(srcPath);
        }else{
            mCompressFactor = CompressFactor.computeCompressFactor(srcPath, level);
        }
        if (mCompressFactor.targetWidth <= 0 || mCompressFactor.targetHeight <= 0 || mCompressFactor.bitRate <= 0) {
            return false;
        }
        long computeTargetFactor = SystemClock.elapsedRealtime();
        long videoStartTime = -1L;

        System.currentTimeMillis();
        try {
            mVideoExtractor = new MediaExtractor();
            if(isContentUri){
                mVideoExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(srcPath), null);
            }else{
                mVideoExtractor.setDataSource(srcPath);
            }

            mAudioExtractor = new MediaExtractor();
            if(isContentUri){
                mAudioExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(srcPath), null);
            }else{
                mAudioExtractor.setDataSource(srcPath);
            }

            mMediaMuxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Stays 0 when the source has no audio track; writeAudioTrack then reports the failure
            // and writes nothing.
            int audioOutputTrackIndex = 0;

            //Prepare audio track in muxer
            int audioInputTrackIndex = selectTrack(mAudioExtractor, true);
            if (audioInputTrackIndex >= 0) {
                mAudioExtractor.selectTrack(audioInputTrackIndex);
                mAudioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                MediaFormat inputFormat = mAudioExtractor.getTrackFormat(audioInputTrackIndex);
                //add audio track to muxer
                audioOutputTrackIndex = mMediaMuxer.addTrack(inputFormat);
                //检查音频轨道是否添加成功
                if(audioOutputTrackIndex < 0){
                    trackFailed("MuxerAudioTrackIndexWrong");
                }
            }
            long setVideoExtractorAndAudio = SystemClock.elapsedRealtime();
            // Both trims are -1, so nothing is trimmed. The call returns -1, videoStartTime stays
            // -1, and audio is copied from the start.
            long videoFinishedTime = writeVideoTrack(mVideoExtractor, mCompressFactor, listener, -1, -1);
            if (videoFinishedTime != -1L) {
                videoStartTime = videoFinishedTime;
            }
            long finishedVideoTrack = SystemClock.elapsedRealtime();
            // mBufferInfo is the instance created in prepareEncoder during the video pass.
            writeAudioTrack(mAudioExtractor, mMediaMuxer, mBufferInfo, videoStartTime, -1, audioOutputTrackIndex);
            // Any run that reaches here returns true; failures after the checks above leave by
            // exception.
            boolean resultCompressesBale = true;
            long finishedDealAudioTrack = SystemClock.elapsedRealtime();
            releaseCoder();
            long end = SystemClock.elapsedRealtime();
            ImUtils.monitorUT("videoCompressProcessesConsume", new TrackMap("wholeTime", String.valueOf((end - start))).addMap("computeTarget", (computeTargetFactor - start)).
                    addMap("setResource", (setVideoExtractorAndAudio - computeTargetFactor)).addMap("dealVideoTrack", (finishedVideoTrack - setVideoExtractorAndAudio)).
                    addMap("dealAudioTrack", (finishedDealAudioTrack - finishedVideoTrack)).addMap("release" , (end-finishedDealAudioTrack)));
            return resultCompressesBale;
        } catch (Exception e) {
            // Errors while releasing are dropped so the original exception is the one rethrown.
            try {
                releaseCoder();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    public CompressFactor getCompressFactor() {
        return mCompressFactor;
    }

}
