/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and packs it into one-second chunks for
 * consumers. startRecord creates an AudioRecord and launches readLoop on a background coroutine.
 * For each slice, readLoop computes an RMS volume level, notifies the listener on the main thread
 * when that level changes, and fills a one-second buffer whose full contents go onto voiceQueue.
 * pollVoiceData and drainVoiceQueue hand chunks out and also copy them into pendingPcmQueue, which
 * keeps them until release. stopRecord clears the flag and the record, which ends the loop; the
 * loop then flushes any partial second as a shorter last chunk.
 */
package com.galnetra.speechrecognizer.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.galnetra.speechrecognizer.SpeechErrorType
import com.galnetra.speechrecognizer.SpeechStatusListener
import com.galnetra.speechrecognizer.VolumeStatus
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.logError
import unnamed.trackEvent

class AudioRecorder {

    // 录制配置
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val sampleRate = 16_000
    /**
     * 16000 samples times 16 bits divided by 8 gives 32000 bytes. That is one second of mono audio
     * and the size of every full chunk.
     */
    private val bytesPerSecond = sampleRate * 16 / 8

    /**
     * This is volatile because readLoop, on a background thread, compares it with its own record
     * to notice a stop or a new session.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    /**
     * This flag is shared by startRecord, stopRecord, readLoop and postVolumeStatusChange.
     */
    private val isRecording = AtomicBoolean(false)
    // 每秒音频包缓存队列（最多 120 个）
    private val voiceQueue = LinkedBlockingDeque<ByteArray>(120)

    /**
     * It starts as null, so the first level computed after construction always differs and is
     * reported.
     */
    private var volumeStatus: VolumeStatus? = null

    /**
     * An unbounded copy of every chunk handed out by pollVoiceData or drainVoiceQueue. It is
     * emptied only by release.
     */
    private val pendingPcmQueue = java.util.concurrent.LinkedBlockingDeque<ByteArray>()

    // 统一的协程作用域
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // 状态监听器
    private var listener: SpeechStatusListener? = null

    fun setListener(listener: SpeechStatusListener?) {
        this.listener = listener
    }

    @SuppressLint("MissingPermission")
    fun startRecord(): Boolean {
        // If a session is already running, the call reports success without creating a second
        // recorder.
        if (isRecording.get()) {
            return true
        }

        // seesion开始前清除队列
        voiceQueue.clear()

        // This returns a negative error code when the format is unsupported, which is checked
        // below.
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        logError("[AudioRecorder] minBuffer: $minBuffer bytesPerSecond: $bytesPerSecond")
        // 检查缓冲区大小有效性
        if (minBuffer == AudioRecord.ERROR || minBuffer == AudioRecord.ERROR_BAD_VALUE) {
            return false
        }

        // 缓冲区取「最小值」和「每秒字节数」的较大值
        val bufferSize = maxOf(minBuffer, bytesPerSecond)

        // The buffer size is the larger of minBuffer and 32000. For example, a minBuffer of 1280
        // gives a 32000-byte buffer.
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )

        logError("[AudioRecorder] 初始化 AudioRecord 状态: ${record.state}")
        // An AudioRecord that failed to initialize is released at once, and the call reports
        // false.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }

        // audioRecord and the flag must be set before the coroutine starts. Otherwise readLoop
        // would return immediately on a null record, or skip its while condition.
        audioRecord = record
        isRecording.set(true)
        record.startRecording()

        // 协程读取音频数据
        scope.launch {
            readLoop(bufferSize)
        }
        return true
    }

    fun stopRecord() {
        // Calling this with no active record does nothing.
        if (audioRecord == null) return
        // Clearing the flag ends readLoop's while condition. Nulling audioRecord afterwards also
        // satisfies readLoop's check before it flushes the partial second.
        isRecording.set(false)
        // 释放录音资源
        runCatching {
            audioRecord?.stop()
            audioRecord?.release()
        }.onFailure {
            logError("[AudioRecorder] stopRecord; release AudioRecord 失败 ${it.message}")
        }
        // Nulling this lets the next startRecord create a fresh recorder, and breaks the identity
        // check in any old loop.
        audioRecord = null
        logError("[AudioRecorder] stopRecord; voicePcmQueue.size ${voiceQueue.size} pendingPcmQueue.size ${pendingPcmQueue.size}")
    }


    fun pollVoiceData(): ByteArray? {
        // pollFirst does not wait. It returns null when no full second is queued yet.
        val data = voiceQueue.pollFirst()
        if (data != null) {
            pendingPcmQueue.offer(data)
        }
        return data
    }

    fun getPendingPcmList(): List<ByteArray> {
        // Returns a snapshot, so later offers into the pending queue do not change the returned
        // list.
        return pendingPcmQueue.toList()
    }

    /**
     * 获取队列中的音频数据；needRemove 时转入 pending 队列并清空原队列
     */
    fun drainVoiceQueue(needRemove: Boolean = true): List<ByteArray> {
        // With needRemove set to false, this is only a snapshot: the queue keeps its chunks and
        // nothing moves to pending.
        val result = voiceQueue.toList()
        if (needRemove) {
            result.forEach { pendingPcmQueue.offer(it) }
            voiceQueue.clear()
        }
        return result
    }

    fun isRecording(): Boolean {
        return isRecording.get()
    }

    fun release() {
        // This only empties the two queues. It neither stops recording nor releases the
        // AudioRecord.
        voiceQueue.clear()
        pendingPcmQueue.clear()
        "accio_audio.release_data".trackEvent()
    }

    /**
     * 音量等级变化时通知监听器
     */
    private fun updateVolumeStatus(status: VolumeStatus?, vol: Float) {
        // The listener is called only when the level changes, so steady audio produces no repeated
        // callbacks.
        if (status != this.volumeStatus) {
            postVolumeStatusChange(status, vol)
        }
        this.volumeStatus = status
    }

    /**
     * 根据音频数据能量值计算音量等级
     */
    private fun calculateVolume(buffer: ByteArray, size: Int): Float {
        // Fewer than 2 bytes cannot hold a single 16-bit sample.
        if (size < 2) return 0f

        var sumSquares = 0L
        var count = 0
        var i = 0

        // Samples are little-endian, low byte first. For example, bytes 0x00, 0x80 give -32768,
        // whose square is 1073741824. If size is odd, the trailing byte is ignored.
        while (i + 1 < size) {
            // 将两个字节转换为短整型（有符号16位）
            val low = buffer[i].toInt() and 0xFF
            val high = buffer[i + 1].toInt() and 0xFF
            val sample = ((high shl 8) or low).toShort()

            // 累加样本平方（注意溢出）
            val sampleLong = sample.toLong()
            sumSquares += sampleLong * sampleLong
            count++

            i += 2
        }

        if (count == 0) return 0f

        // 计算均方根(RMS)
        val rms = sqrt(sumSquares.toDouble() / count)

        // 归一化到0-1范围（16位音频的最大值为32767）
        val normalized = rms / 32767.0

        // 返回归一化后的值（0f到1f之间）
        return normalized.coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Example: an RMS of 3276.7 normalizes to 0.1, which falls between 0.08 and 0.25 and gives
     * MID. An RMS below about 819 (0.025) gives NONE.
     */
    private fun toVolumeStatus(v: Float): VolumeStatus {
        return when {
            v < 0.025f -> VolumeStatus.NONE
            v < 0.08f -> VolumeStatus.LOW
            v < 0.25f -> VolumeStatus.MID
            else -> VolumeStatus.HIGH
        }
    }

    private fun readLoop(bufferSize: Int) {
        val record = audioRecord ?: return
        // Each read requests a fifth of the buffer. With a 32000-byte buffer, that is 6400 bytes,
        // or 0.2 s of audio.
        val readBuffer = ByteArray(bufferSize / 5)

        // 每秒 PCM 缓存
        val secondBuffer = ByteBuffer.allocate(bytesPerSecond)

        // The loop ends when stopRecord clears the flag, or when audioRecord no longer points to
        // this session's record.
        while (isRecording.get() && audioRecord === record) {
            val readBytes = record.read(readBuffer, 0, readBuffer.size)
            logError("[AudioRecorder] 从系统音频中读取数据-读取到的字节数: $readBytes")
            // A negative return is an AudioRecord error code. It is reported as an error on the
            // main thread, and the loop stops.
            if (readBytes < 0) {
                runOnMain { postAudioReadError() } // 结束录音循环
                break
            }

            // 计算音量等级
            try {
                // A failure while computing volume is only logged; the slice is still buffered
                // below.
                val volume = calculateVolume(readBuffer, readBytes)
                val status = toVolumeStatus(volume)
                logError("[AudioRecorder] 音量检测-音量等级: $volume status: $status")
                updateVolumeStatus(status, volume)
            } catch (ignored: Throwable) {
                logError("[AudioRecorder] 音量检测-音量等级: 计算失败")
            }

            // 写入到每秒缓存
            val remaining = secondBuffer.remaining()
            // With 6400-byte slices, five reads fill exactly 32000 bytes. With a slice size that
            // does not divide 32000, the part of the read that completes a second is cut short.
            val writeSize = min(readBytes, remaining)
            secondBuffer.put(readBuffer, 0, writeSize)

            // 够 1 秒 → 保存到队列
            if (!secondBuffer.hasRemaining()) {
                // The bytes are copied into a new array so the queued chunk does not change when
                // secondBuffer is cleared and refilled.
                val baos = ByteArray(bytesPerSecond)
                secondBuffer.rewind()
                secondBuffer.get(baos)
                // Once 120 chunks are waiting, offer returns false and this second is not stored.
                voiceQueue.offer(baos)
                logError("[AudioRecorder] 存储每秒的音频包-存储到缓存队列")

                // 重置缓存；本次读取中超出容量未写入的数据被丢弃
                secondBuffer.clear()
            }
        }
        val current = audioRecord
        // A partial second is flushed only when stopRecord nulled the record, or when this
        // session's record is still current. If a new session replaced it, the partial second is
        // not queued.
        if (secondBuffer.position() > 0 && (current == null || current === record)) {
            val remaining = secondBuffer.position()
            logError("[AudioRecorder] 处理剩余音频数据，字节数: $remaining")
            val lastData = ByteArray(remaining)
            secondBuffer.rewind()
            secondBuffer.get(lastData, 0, remaining)
            voiceQueue.offer(lastData)
            logError("[AudioRecorder] 存储剩余音频数据到缓存队列，大小: $remaining bytes")
        }
        logError("[AudioRecorder] readLoop 结束，队列中音频包数量: ${voiceQueue.size}")
    }

    /**
     * Every negative read result is reported to the listener as AUDIO_OCCUPIED.
     */
    private fun postAudioReadError() {
        logError("[AudioRecorder] 从系统音频中读取数据-读取失败")
        // 回调给业务方
        listener?.onError(SpeechErrorType.AUDIO_OCCUPIED)
    }

    private fun postVolumeStatusChange(status: VolumeStatus?, vol: Float) {
        // Changes are dropped once recording has stopped. updateVolumeStatus still stores the new
        // level, so that level will not be reported later.
        if (!isRecording.get()) {
            logError("[AudioRecorder] can not postVolumeStatusChange isRecording=false")
            return
        }
        runOnMain {
            logError("[AudioRecorder] postVolumeStatusChange: $status")
            // 回调业务: 转化可用值
            listener?.onVolumeStatusChange(status, vol)
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // The block is launched on the background scope and then switched to the main dispatcher,
        // so listener callbacks run on the main thread.
        scope.launch {
            withContext(Dispatchers.Main) {
                block()
            }
        }
    }
}
