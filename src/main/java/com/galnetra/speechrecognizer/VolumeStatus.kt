/*
 * Loudness levels, ordered from silence up: NONE, LOW, MID, HIGH.
 */
package com.galnetra.speechrecognizer

/**
 * 音量状态。
 */
enum class VolumeStatus {
    NONE,
    LOW,
    MID,
    HIGH,
}
