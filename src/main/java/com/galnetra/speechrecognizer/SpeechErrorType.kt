package com.galnetra.speechrecognizer

/**
 * AudioRecorder reports a failed AudioRecord.read as AUDIO_OCCUPIED, not AUDIO_RECORD_ERROR.
 */
enum class SpeechErrorType {
    /** 无网络 */
    NO_NETWORK,

    /** 获取Token失败 */
    TOKEN_EMPTY,

    /** 需要权限/被拒绝 */
    PERMISSION_DENIED,

    /** 系统录音失败 */
    AUDIO_RECORD_ERROR,

    /** 被其他应用占用 */
    AUDIO_OCCUPIED,

    /** 静音 */
    AUDIO_SILENCE,

    /** 识别请求网络错误 */
    RESULT_NET_ERROR,

    /** 识别结果为空 */
    RESULT_EMPTY_ERROR,

    /** 被取消 */
    BY_CANCEL,

    /** 其他错误 */
    OTHER_ERROR;
}
