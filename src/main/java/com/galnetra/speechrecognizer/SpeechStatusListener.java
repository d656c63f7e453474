package com.galnetra.speechrecognizer;

/**
 * Events of a voice input session: ready to listen, volume level changes, the recognised text, a
 * time-out and errors.
 */
public interface SpeechStatusListener {

    void onReady();

    void onVolumeStatusChange(VolumeStatus volumeStatus, float volume);

    void onSpeechTimeOut();

    void onGetMessage(String message);

    void onError(SpeechErrorType errorType);
}
