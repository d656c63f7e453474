/*
 * Re-encodes a video, from a file path or content URI, into an H.264 MP4 at a computed size and
 * bitrate, and copies the source's first audio track into it unchanged. compressMp4 runs
 * transcodeVideo on a background job, which validates input, builds two extractors and a muxer,
 * adds the audio track, and then starts a decoder and encoder in asynchronous callback mode.
 * Decoded frames are drawn onto the encoder's EGL input surface, and encoder output goes to the
 * muxer. When the encoder reaches end of stream, the audio samples are copied and one success or
 * failure message goes to VideoCompressAsyncHandler on the main looper. The codec and muxer fields
 * are shared by the job thread and the codec callback threads, and mResultPosted makes the first
 * result win.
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
 * 使用 MediaCodec 异步回调压缩视频。
 */
public class VideoCompressAsync {

    /**
     * 输出视频的类型
     */
    private static final String MIME_TYPE = "video/avc";

    /**
     * 未找到音视频轨道、或尚未向混合器添加视频轨时的标记值
     */
    private static final int MEDIA_TYPE_NOT_AUDIO_VIDEO = -233;

    /**
     * 视频帧率: 30fps；25fps。默认 25，即每1秒25帧。
     * <p>
     * 帧率超过24帧/秒 看起来就是视觉上连续的。
     */
    private static final int FRAME_RATE = 25;
    /**
     * 视频关键帧间隔10秒。
     * <p>
     * P帧：前向预测编码帧。P帧表示的是 当前帧 与 之前的一个I帧或P帧 的差别，解码时需要用之前缓存的画面叠加上本输出画面差别生成最终画面。
     * I帧：帧内编码帧 I帧表示关键帧，你可以理解为这一帧画面的完整保留；解码时只需要本帧数据就可以完成（因为包含完整画面）
     */
    private static final int IFRAME_INTERVAL = 10;

    /**
     * Receives every progress, timing and result message. It is set before any work starts, and
     * nothing runs when it is null, so the notify methods can use it freely.
     */
    private Handler mProgressHandler;
    /**
     * Holds the target width, height and bitrate computed from the source. It is also the payload
     * of the success and failure messages.
     */
    private CompressFactor mCompressFactor;

    /**
     * Video and audio use separate extractors over the same source, so each keeps its own selected
     * track and read position. Audio is read only after the video track is finished.
     */
    private MediaExtractor mVideoExtractor;
    private MediaExtractor mAudioExtractor;

    // Video
    private EglInputSurface mInputSurface;
    /**
     * The decoder renders into mInputSurface's surface and the encoder consumes that surface. The
     * muxer receives the encoded video and the copied audio.
     */
    private MediaCodec mDecoder;
    private MediaCodec mEncoder;
    private MediaMuxer mMediaMuxer;

    /**
     * Thread whose looper runs every decoder callback. Encoder callbacks are registered without a
     * handler.
     */
    private HandlerThread mDecoderOutputThread;
    private Handler mDecoderOutputHandler;
    /**
     * Read and written only inside the synchronized notify methods, so at most one result message
     * is posted and release runs once.
     */
    private boolean mResultPosted;

    /**
     * Returns at once. The real work runs in a TaskFactory job, and a true result from
     * transcodeVideo only means the codecs started. Completion is reported later from the codec
     * callbacks.
     */
    public void compressMp4(final String sourcePath, final String targetPath, VideoCompressAsyncHandler handler) {
        mProgressHandler = handler;
        //当处理前的回调
        if (handler != null) {
            TaskFactory.forJob(new Job<Boolean>() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public Boolean doJob() throws Exception {
                    // COMPRESS_BEFORE is sent first so the handler resets its clocks before any
                    // time-monitor message arrives. Messages to one handler are handled in send
                    // order.
                    handler.sendEmptyMessage(VideoCompressAsyncHandler.COMPRESS_BEFORE);
                    return transcodeVideo(sourcePath, targetPath);
                }
            }).success(new Success<Boolean>() {
                @Override
                public void result(Boolean result) {
                    // A false or null result means transcodeVideo stopped before the codecs ran,
                    // so no callback will report anything. The failure is posted here instead.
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
            }).execute();
        } else {
            // Without a handler the job is never started, so no callback of any kind is delivered
            // to the caller.
            trackFailed("NullProgressHandler");
            if (ImLog.debug()) {
                ImLog.dMsg("VideoCompressAsyncFailed", "NullProgressHandler");
            }
        }

    }

    /**
     * Steps must run in this order: validate, compute the target parameters, open the extractors
     * and muxer, add the audio track, then start the video pipeline. A false return at any step
     * leaves the failure to compressMp4.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean transcodeVideo(String sourcePath, String targetPath) throws Exception {

        if (!checkIllegal(sourcePath, targetPath)) {
            return false;
        }
        notifyCompressTimeMonitor("1_CheckIllegal");

        if (!parseAndComputeParams(sourcePath)) {
            return false;
        }
        notifyCompressTimeMonitor("2_ParseAndCompute");

        initExtractors(sourcePath);
        initMuxer(targetPath);
        notifyCompressTimeMonitor("3_initExtractorsAndMuxer");

        //先向混合器添加原始音轨，视频轨写完后再写入音轨数据
        // A source without an audio track (null) is written with its video track only.
        int[] values = addAudioTrack();
        // values is either null (no audio) or {muxer track index, max sample size}. Each check
        // rejects a result that writeAudioTrack could not use.
        if (values != null && values.length != 2) {
            trackFailed("AddAudioTrackResultWrong");
            return false;
        }
        if (values != null && values[0] < 0) {
            trackFailed("MuxerAudioTrackIndexWrong");
            return false;
        }
        if (values != null && values[1] <= 0) {
            trackFailed("MaxBufferSizeWrong");
            return false;
        }
        notifyCompressTimeMonitor("4_addAudioTrack");

        //视频轨异步写入：写完之后在回调中写入音轨
        return writeVideoTrackAsync(new TranscodeCallback() {
            @Override
            public void writeVideoTrackDone() {
                // Runs on the encoder callback thread after the encoder's end-of-stream buffer.
                // The whole audio copy happens synchronously there before success is posted.
                if (values != null && !writeAudioTrack(values[0], values[1])) {
                    notifyCompressFailed();
                    return;
                }
                notifyCompressTimeMonitor("12_FinishAudioTrackWrite");
                notifyCompressSuccess();
            }
        });

    }

    /**
     * Creates the MPEG-4 output at targetPath. The file becomes complete only after
     * mMediaMuxer.stop() in release.
     */
    private void initMuxer(String targetPath) throws IOException {
        mMediaMuxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Content URIs are opened through the application context, and plain paths directly. Both
     * extractors get the same source.
     */
    private void initExtractors(String sourcePath) throws Exception {
        mVideoExtractor = new MediaExtractor();
        mAudioExtractor = new MediaExtractor();
        if (MediaStoreUtil.isContentUri(sourcePath)) {
            mVideoExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(sourcePath), null);
            mAudioExtractor.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(sourcePath), null);
        } else {
            mVideoExtractor.setDataSource(sourcePath);
            mAudioExtractor.setDataSource(sourcePath);
        }
    }

    /**
     * 创建并启动视轨的编码器和解码器，编码结果异步写入输出文件
     *
     * @return 编码器和解码器是否已启动
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean writeVideoTrackAsync(final TranscodeCallback callback) throws Exception {
        // 1、创建后台线程接收OutputSurface解码输出流；
        mDecoderOutputThread = new HandlerThread("DecoderOutputThread");
        // The thread must be running before its looper is used for the decoder's callback handler
        // in createDecoder.
        mDecoderOutputThread.start();
        mDecoderOutputHandler = new Handler(mDecoderOutputThread.getLooper());
        notifyCompressTimeMonitor("5_CreateDecoderOutputThread");

        // 2、创建编码器
        createEncoder(callback);
        //编码器未创建则返回false
        if (mEncoder == null) {
            // Returning false here leaves compressMp4 to post the failure. The background thread
            // just started is quit by release from there.
            return false;
        }
        notifyCompressTimeMonitor("6_CreateVideoEncoder");

        // 3、创建编码器的输入Surface并绑定EGL上下文
        mInputSurface = new EglInputSurface(mEncoder.createInputSurface());
        // The EGL context is made current on this thread so setup can create its GL objects. It is
        // released again before the codecs start, so the decoder output thread can make it current
        // for each frame.
        mInputSurface.makeCurrent();
        mInputSurface.setup();
        notifyCompressTimeMonitor("7_CreateInputSurface");

        // 4、创建解码器
        createDecoder();
        if (mDecoder == null) {
            return false;
        }
        notifyCompressTimeMonitor("8_CreateVideoDecoder");

        // 5、解绑EGL上下文
        mInputSurface.makeUnCurrent();
        notifyCompressTimeMonitor("9_UnbindEGLContext");

        // 6、启动编码器和解码器
        mEncoder.start();
        // The encoder, which consumes the decoder's rendered frames, is already running when the
        // decoder starts and its input callbacks begin.
        mDecoder.start();

        notifyCompressTimeMonitor("10_StartVideoEncoderAndDecoder");

        return true;
    }


    /**
     * 对视轨进行编码
     */
    private void createEncoder(final TranscodeCallback callback) throws Exception {
        //编码器将自动解析出来正确的流信息（比如Mime、编码类型、Csd）：然后在输出格式改变的时候、以通知的方式、告知混合器。混合器再进行设置和启动
        final int[] muxerVideoTrackIndex = new int[]{MEDIA_TYPE_NOT_AUDIO_VIDEO};

        // The encoder is sized from mCompressFactor and uses the fixed 25 fps and 10 s key-frame
        // interval.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mCompressFactor.targetWidth, mCompressFactor.targetHeight);
        // COLOR_FormatSurface is required because the encoder is fed through createInputSurface,
        // not through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mCompressFactor.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.setCallback(new MediaCodec.Callback() {
            // Left empty because frames arrive through the input surface, so input buffers are
            // never requested.
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                try {
                    // muxerVideoTrackIndex is a one-element array so the callbacks can keep the
                    // muxer track index between calls. It starts at MEDIA_TYPE_NOT_AUDIO_VIDEO
                    // until one of the two callbacks adds the track.
                    muxerVideoTrackIndex[0] = doEncoderOutputBufferAvailable(index, info, muxerVideoTrackIndex[0], callback);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("EncoderOutputBufferAvailableError", e.getMessage());
                    notifyCompressFailed();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                trackFailedWithErrorMsg("EncoderError", e.getMessage());
                notifyCompressFailed();
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                try {
                    muxerVideoTrackIndex[0] = doEncoderOutputFormatChanged(muxerVideoTrackIndex[0]);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("EncoderOutputFormatChangedError", e.getMessage());
                }
            }
        });
        // createInputSurface is legal only after this configure and before start, which is the
        // order writeVideoTrackAsync follows.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Returns the possibly updated muxer video track index, which the caller stores back into
     * muxerVideoTrackIndex.
     */
    private int doEncoderOutputBufferAvailable(int index, @NonNull MediaCodec.BufferInfo info, int videoTrack, TranscodeCallback callback) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
        // Buffers of size 0 or 1 are never written, which skips the empty end-of-stream buffer.
        if (info.size > 1) {
            // Once the track exists, every buffer other than a pure codec-config buffer is
            // written. Config buffers arriving after that are dropped, because the track format
            // already holds them.
            if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && videoTrack != MEDIA_TYPE_NOT_AUDIO_VIDEO) {
                mMediaMuxer.writeSampleData(videoTrack, encodedData, info);
            } else if (videoTrack == MEDIA_TYPE_NOT_AUDIO_VIDEO) {
                // If no format change has added the track yet, this buffer's bytes become the csd
                // of a newly added track and the muxer starts. The buffer itself is not written as
                // a sample.
                videoTrack = setCsdAndStartMuxer(encodedData, info);
            }
        }
        // Every output buffer is returned, written or not, so the encoder keeps having free output
        // buffers.
        mEncoder.releaseOutputBuffer(index, false);

        // The end-of-stream buffer, caused by signalEndOfInputStream in the decoder path, ends the
        // video track and starts the audio copy.
        if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            notifyCompressTimeMonitor("11_FinishVideoTrackWrite");
            // Normal termination.
            try {
                callback.writeVideoTrackDone();
            } catch (Exception e) {
                notifyCompressFailed();
                trackFailedWithErrorMsg("WriteAudioTrackError", e.getMessage());
            }
        }
        return videoTrack;
    }

    /**
     * The parameter is the current muxer track index, not a format. The track is added and the
     * muxer started only while it is still MEDIA_TYPE_NOT_AUDIO_VIDEO, and the new index is
     * returned.
     */
    private int doEncoderOutputFormatChanged(int format) {
        MediaFormat mediaFormat = mEncoder.getOutputFormat();
        // The audio track, if any, was already added in transcodeVideo, so starting here leaves no
        // track missing.
        if (format == MEDIA_TYPE_NOT_AUDIO_VIDEO) {
            format = mMediaMuxer.addTrack(mediaFormat);

            //当启动后(start())：之后不会再添加曲目，所以只添加一次。
            mMediaMuxer.start();
        }
        return format;
    }

    /**
     * Copies the config bytes at offset..offset+size and splits them at the last 00 00 00 01 start
     * code. For H.264 the first part goes into csd-0 and the rest into csd-1.
     */
    private int setCsdAndStartMuxer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] keyFrameCodecConfig = new byte[info.size];
        ((Buffer) buffer).limit(info.offset + info.size);
        ((Buffer) buffer).position(info.offset);
        buffer.get(keyFrameCodecConfig);

        //从后往前查找起始码 00 00 00 01，以此拆分出 csd-0 和 csd-1
        int csdLength = 0;
        ByteBuffer csd0 = null, csd1 = null;
        // The loop stops at i == 4, so a start code at byte 0 is never matched and csd-0 is never
        // empty. Example: 22 bytes with start codes at 0 and 14 match at i = 17, giving csdLength
        // 14, csd-0 = bytes 0..13 and csd-1 = bytes 14..21.
        for (int i = info.size - 1; i > 3; i--) {
            if (keyFrameCodecConfig[i] == 1 && keyFrameCodecConfig[i - 1] == 0 && keyFrameCodecConfig[i - 2] == 0 && keyFrameCodecConfig[i - 3] == 0) {
                // The position is rewound after each put so the muxer reads each csd buffer from
                // its start.
                csdLength = i - 3;

                csd0 = ByteBuffer.allocate(csdLength);
                csd1 = ByteBuffer.allocate(info.size - csdLength);
                ((Buffer) csd0.put(keyFrameCodecConfig, 0, csdLength)).position(0);
                ((Buffer) csd1.put(keyFrameCodecConfig, csdLength, info.size - csdLength)).position(0);
                break;
            }
        }

        MediaFormat actualOutputFormat = MediaFormat.createVideoFormat(MIME_TYPE, mCompressFactor.targetWidth, mCompressFactor.targetHeight);
        // If no inner start code is found, the track is added without csd entries.
        if (csd0 != null && csd1 != null) {
            actualOutputFormat.setByteBuffer("csd-0", csd0);
            actualOutputFormat.setByteBuffer("csd-1", csd1);
        }
        // Adding and starting happen together because the muxer accepts no track after start().
        // The audio track, if any, was added earlier.
        int videoTrackIndex = mMediaMuxer.addTrack(actualOutputFormat);
        mMediaMuxer.start();
        return videoTrackIndex;
    }

    /**
     * Opens a decoder for the source video track's own MIME type. Its callbacks run on
     * mDecoderOutputThread, and its output renders straight into the encoder's input surface.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void createDecoder() throws Exception {
        int videoTrackIndex = getVideoTrackIndexAndSeek();

        // mDecoder stays null here, so writeVideoTrackAsync returns false and the failure is
        // posted from compressMp4.
        if (videoTrackIndex < 0) {
            trackFailed("VideoTrackIndexWrong");
            return;
        }

        MediaFormat format = mVideoExtractor.getTrackFormat(videoTrackIndex);
        mDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        mDecoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                try {
                    doDecoderInputBufferAvailable(index);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("DecoderInputBufferAvailableError", e.getMessage());
                    notifyCompressFailed();
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                try {
                    doDecoderOutputBufferAvailable(index, info);
                } catch (Exception e) {
                    trackFailedWithErrorMsg("DecoderOutputBufferAvailableError", e.getMessage());
                    notifyCompressFailed();
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                trackFailedWithErrorMsg("DecoderError", e.getMessage());
                notifyCompressFailed();
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {

            }
        }, mDecoderOutputHandler);

        // Passing the encoder's input surface means decoded frames are rendered to it rather than
        // returned as byte buffers.
        mDecoder.configure(format, mInputSurface.getSurface(), null, 0);

    }

    /**
     * Each call fills one input buffer with the next sample and advances the extractor. Once
     * readSampleData returns a negative size, the buffer is queued empty with the end-of-stream
     * flag.
     */
    private void doDecoderInputBufferAvailable(int index) {
        ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);

        int sampleSize = mVideoExtractor.readSampleData(inputBuffer, 0);
        if (sampleSize >= 0) {
            mDecoder.queueInputBuffer(index, 0, sampleSize, mVideoExtractor.getSampleTime(), 0);
            mVideoExtractor.advance();
        } else {
            mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Runs on the decoder output thread. Each frame with data is rendered through the EGL surface
     * into the encoder, and the decoder's end of stream becomes the encoder's end of input.
     */
    private void doDecoderOutputBufferAvailable(int index, @NonNull MediaCodec.BufferInfo bufferInfo) {

        // Buffers of size 0, such as a bare end-of-stream buffer, are not drawn.
        if (bufferInfo.size > 0 && index >= 0) {
            mInputSurface.makeCurrent();
            // render = true sends the decoded frame to the configured surface, and the EGL calls
            // below then draw it into the encoder's input with a timestamp.
            mDecoder.releaseOutputBuffer(index, true);
            try {
                mInputSurface.updateTexImage();
                mInputSurface.drawImage();
                // Presentation time is converted from microseconds to nanoseconds, e.g. 40,000 µs
                // becomes 40,000,000 ns.
                mInputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
                mInputSurface.swapBuffers();
            } catch (Exception e) {
                trackFailedWithErrorMsg("RenderError", e.getMessage());
            } finally {
                // Unbinding in finally frees the context even after a render error. A failed frame
                // is only tracked and not posted as a failure.
                mInputSurface.makeUnCurrent();
            }
        }

        // Signalling end of input makes the encoder emit its own end-of-stream buffer, which
        // triggers writeVideoTrackDone.
        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            mEncoder.signalEndOfInputStream();
        }

    }

    /**
     * 把从origin提取出来的音轨、写到编码之后的文件里面
     *
     * @param index         此音轨在混合器文件里面的index
     * @param maxBufferSize 此音轨的最大输入Size
     */
    @SuppressLint("WrongConstant")
    private boolean writeAudioTrack(int index, int maxBufferSize) {

        // Re-selects the audio track and seeks it to the start before copying. A source with no
        // audio never gets here, because values is null then.
        int audioTrack = getAudioTrackIndexAndSeek();

        if (audioTrack < 0) {
            //代表没有音频
            trackFailed("AudioTrackIndexWrong");
            return false;
        }

        // Sized from the track's KEY_MAX_INPUT_SIZE, which addAudioTrack already checked is
        // positive. Each sample is read into this one buffer from offset 0.
        ByteBuffer buffer = ByteBuffer.allocateDirect(maxBufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean sawEOS = false;
        int loopCount = 0;
        while (!sawEOS) {
            // One sample is copied per iteration, and more than 432000 iterations is treated as a
            // failure.
            if (loopCount > 432000) {
                //循环次数过多时视为死循环，直接返回失败
                trackFailed("DeadLoop");
                return false;
            }
            loopCount++;
            bufferInfo.size = mAudioExtractor.readSampleData(buffer, 0);
            // A negative read size means no samples are left. That ends the loop, and nothing is
            // written for that iteration.
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0;
                sawEOS = true;
            } else {
                bufferInfo.presentationTimeUs = mAudioExtractor.getSampleTime();
                bufferInfo.offset = 0;
                bufferInfo.flags = mAudioExtractor.getSampleFlags();
                // Samples keep the extractor's timestamps and flags, so the audio is copied as is
                // without re-encoding.
                mMediaMuxer.writeSampleData(index, buffer, bufferInfo);
                mAudioExtractor.advance();
            }
        }
        return true;
    }

    /**
     * Selects the first audio track on mAudioExtractor and adds its original format to the muxer.
     * It returns null when there is no audio, else {muxer track index, max input size}.
     */
    private int[] addAudioTrack() {
        int audioTrack = selectTrack(mAudioExtractor, true);
        if (audioTrack < 0) {
            //代表着没有音频
            return null;
        }
        mAudioExtractor.selectTrack(audioTrack);
        final MediaFormat oriAudioFormat = mAudioExtractor.getTrackFormat(audioTrack);
        int index = mMediaMuxer.addTrack(oriAudioFormat);
        // getInteger is read directly, so a missing key becomes an exception that ends in the
        // job's error callback.
        int maxBufferSize = oriAudioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        return new int[]{index, maxBufferSize};
    }

    /**
     * Returns the audio track index after selecting it and seeking to 0, or -1 when none exists.
     */
    private int getAudioTrackIndexAndSeek() {
        int origAudioTrack = selectTrack(mAudioExtractor, true);
        if (origAudioTrack < 0) {
            //代表没有音频
            return -1;
        } else {
            if (mAudioExtractor == null) {
                mAudioExtractor = new MediaExtractor();
            }

            mAudioExtractor.selectTrack(origAudioTrack);
            //必要代码：用来还原音轨进度
            mAudioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        return origAudioTrack;
    }

    /**
     * Same as the audio variant for the video extractor. The seek to 0 makes decoding start from
     * the first sync sample.
     */
    private int getVideoTrackIndexAndSeek() {
        int origVideoTrack = selectTrack(mVideoExtractor, false);
        if (origVideoTrack < 0) {
            //代表没有视频
            return -1;
        } else {
            if (mVideoExtractor == null) {
                mVideoExtractor = new MediaExtractor();
            }
            mVideoExtractor.selectTrack(origVideoTrack);
            //必要代码：用来还原视轨进度
            mVideoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        return origVideoTrack;
    }

    /**
     * Selects the audio or video track, if any.
     *
     * @param extractor the extractor to use
     * @param audio     true if looking for an audio track, false if looking for a video track.
     * @return the track index, or MEDIA_TYPE_NOT_AUDIO_VIDEO if no suitable track is found.
     */
    private int selectTrack(MediaExtractor extractor, boolean audio) {
        // Returns the first track whose MIME prefix matches, so with several audio or video tracks
        // only the lowest index is used.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (audio) {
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


    private boolean parseAndComputeParams(String sourcePath) {
        mCompressFactor = CompressFactor.computeCompressFactorNew(sourcePath);
        // All three target values must be positive. The original frame rate is still reported to
        // the handler whether or not they are.
        boolean factorLegal = mCompressFactor.targetWidth > 0 && mCompressFactor.targetHeight > 0 && mCompressFactor.bitRate > 0;
        if (!factorLegal) {
            trackFailed("ComputeTargetWrong");
        }

        //统计视频的原始帧率
        mProgressHandler.obtainMessage(VideoCompressAsyncHandler.COMPRESS_ORIGIN_FRAME_RATE, Long.valueOf(mCompressFactor.originalFrameRate)).sendToTarget();
        return factorLegal;
    }


    /**
     * 判断源路径和目标路径是否合法
     *
     * @return true:合法的；false：不合法
     */
    private boolean checkIllegal(String sourcePath, String targetPath) {
        // Returns true when the input is usable. Empty paths fail at once.
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            trackFailed("PathIllegal");
            return false;
        }
        // Content URIs skip the readability check and are only opened later by the extractors.
        if (MediaStoreUtil.isContentUri(sourcePath)) {
            return true;
        } else {
            // A plain path must point to a readable file. canRead is false for a missing file as
            // well.
            boolean fileExists = new File(sourcePath).canRead();
            if (!fileExists) {
                trackFailed("FailCannotRead");
            }
            return fileExists;
        }
    }

    /**
     * Frees everything that exists and nulls each field, so a second call does nothing. Each codec
     * and the muxer is stopped in its own try, so one failure does not skip the rest.
     */
    private void release() {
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
        // stop() can throw for a codec that never started or already failed. The exception is
        // ignored so later resources are still released.
        try {
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception e) {
            //decode stopped
        }


        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception e) {
            //encode stopped
        }

        // Stopping the muxer writes the MP4 trailer, so the output file is only finished after
        // this point.
        try {
            if (mMediaMuxer != null) {
                mMediaMuxer.stop();
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        } catch (Exception e) {
            //MediaMuxer stopped
        }


        // The thread is quit last, after the decoder that posts to it has been stopped.
        if (mDecoderOutputThread != null) {
            mDecoderOutputThread.quit();
            mDecoderOutputThread = null;
        }
        if (mDecoderOutputHandler != null) {
            mDecoderOutputHandler.removeCallbacksAndMessages(null);
            mDecoderOutputHandler = null;
        }
    }

    /**
     * On failure the message is posted before release, so the caller is told even if cleanup is
     * slow.
     */
    private synchronized void notifyCompressFailed() {
        // The decoder and encoder callbacks run on different threads; only the first result is
        // posted.
        if (mResultPosted) {
            return;
        }
        mResultPosted = true;
        mProgressHandler.obtainMessage(VideoCompressAsyncHandler.COMPRESS_FAILED, mCompressFactor).sendToTarget();
        release();
    }

    /**
     * On success, release runs first so the muxer is stopped and the file finalized before the
     * main thread handles the message and uses the file.
     */
    private synchronized void notifyCompressSuccess() {
        if (mResultPosted) {
            return;
        }
        mResultPosted = true;
        // release also stops the encoder whose callback may be running this method. Any exception
        // from that is swallowed inside release.
        release();
        mProgressHandler.obtainMessage(VideoCompressAsyncHandler.COMPRESS_SUCCESS, mCompressFactor).sendToTarget();
    }

    /**
     * Tags the end of a stage. The handler records the time since the previous stage under this
     * name.
     */
    private void notifyCompressTimeMonitor(String monitorName) {
        mProgressHandler.obtainMessage(VideoCompressAsyncHandler.COMPRESS_TIME_MONITOR, monitorName).sendToTarget();
    }

    /**
     * Runs on the main looper, turns messages from the worker into one
     * ImInputUtils.onVideoCompressed call, and collects stage timings into trackMap.
     */
    public static class VideoCompressAsyncHandler extends Handler {

        public static final int COMPRESS_BEFORE = 0;
        public static final int COMPRESS_SUCCESS = 1;
        public static final int COMPRESS_FAILED = 2;
        public static final int COMPRESS_TIME_MONITOR = 3;
        public static final int COMPRESS_ORIGIN_FRAME_RATE = 4;

        /**
         * These are passed unchanged into ImInputUtils.onVideoCompressed for every outcome.
         */
        private final String sourcePath;
        private final File compressFile;
        private final String thumbnailPath;
        private final ImInputUtils.MediaCompressCallback callback;

        private final TrackMap trackMap;

        /**
         * Both are reset by COMPRESS_BEFORE. startTime measures the whole run, and
         * monitorLatestTime marks the end of the last stage.
         */
        private long startTime = 0L;
        private long monitorLatestTime = 0L;

        /**
         * Bound to the main looper, so every message is handled on the main thread, whatever
         * thread sends it.
         */
        public VideoCompressAsyncHandler(String sourcePath, File compressFile, String thumbnailPath, ImInputUtils.MediaCompressCallback callback) {
            super(Looper.getMainLooper());
            this.sourcePath = sourcePath;
            this.compressFile = compressFile;
            this.thumbnailPath = thumbnailPath;
            this.callback = callback;
            trackMap = new TrackMap("CompressMode", "Async");
        }

        /**
         * Timings and the frame rate pile up in trackMap and are only reported when the run
         * succeeds.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Starts both clocks, so later stage durations and the total are measured from
                // here.
                case COMPRESS_BEFORE:
                    startTime = SystemClock.elapsedRealtime();
                    monitorLatestTime = startTime;
                    break;
                // With a CompressFactor payload, the original and target sizes and bitrates,
                // duration divided by 1,000,000, and total time are passed on. Without one, every
                // value is zero.
                case COMPRESS_SUCCESS:
                    if (msg.obj instanceof CompressFactor) {
                        final CompressFactor factor = (CompressFactor) msg.obj;
                        long wholeCompressTime = SystemClock.elapsedRealtime() - startTime;
                        // Example: COMPRESS_BEFORE at 1000 ms and success at 4500 ms give a
                        // wholeCompressTime of 3500.
                        ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, factor.originalWidth, factor.originalHeight, factor.targetWidth, factor.targetHeight, factor.originalBitRate, factor.bitRate, factor.duration / 1000000L, wholeCompressTime, callback);
                        trackMap.addMap("wholeTime", wholeCompressTime);
                        ImUtils.monitorUT("VideoCompressAsyncTimeMonitor", trackMap);
                        if (ImLog.debug()) {
                            ImLog.dMsg("VideoCompressAsyncTimeMonitor", trackMap.toString());
                        }
                    } else {
                        ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, 0, 0, 0, 0, 0, 0, 0L, 0L, callback);
                    }
                    break;
                // A failure reports every size and time as zero, using the same callback as
                // success.
                case COMPRESS_FAILED:
                    ImInputUtils.onVideoCompressed(sourcePath, compressFile, thumbnailPath, 0, 0, 0, 0, 0, 0, 0L, 0L, callback);
                    break;
                // Records each stage's own duration. For example, with the clock at 1000, then
                // 1030 for "1_CheckIllegal" and 1100 for "2_ParseAndCompute", it stores 30 and 70.
                case COMPRESS_TIME_MONITOR:
                    long currentTime = SystemClock.elapsedRealtime();
                    long duration = currentTime - monitorLatestTime;
                    monitorLatestTime = currentTime;
                    trackMap.addMap(String.valueOf(msg.obj), duration);
                    break;
                // Falls through to default, which only breaks.
                case COMPRESS_ORIGIN_FRAME_RATE:
                    trackMap.addMap("frameRate", String.valueOf(msg.obj));
                default:
                    break;
            }
        }

    }

    /**
     * <p>
     * tip: in here, origin means unchanged
     */
    public interface TranscodeCallback {

        /**
         * the video track has been fully written.
         */
        void writeVideoTrackDone();
    }

    /**
     * Reports a failure reason to the monitoring call and logs it in debug builds. It posts no
     * result by itself.
     */
    private void trackFailed(String failReason) {
        ImUtils.monitorUT("VideoCompressAsyncFailed", new TrackMap("detail", failReason));
        if (ImLog.debug()) {
            ImLog.dMsg("VideoCompressAsyncFailed", "detail: " + failReason);
        }
    }

    /**
     * Same as trackFailed, plus the exception's message. That message may be null.
     */
    private void trackFailedWithErrorMsg(String failReason, String errorMsg) {
        ImUtils.monitorUT("VideoCompressAsyncFailed", new TrackMap("detail", failReason).addMap("errorMsg", errorMsg));
        if (ImLog.debug()) {
            ImLog.dMsg("VideoCompressAsyncFailed", "detail: " + failReason + ", errorMsg: " + errorMsg);
        }
    }


}
