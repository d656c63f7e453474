package com.alibaba.openatm.openim.model;

/**
 * The element of a voice message: the recording (url, or local path before upload; also its
 * content), its size in bytes, length in seconds and mime type.
 */
public class AtmAudioMessageElement extends AtmMessageElement {

    private long audioFileSize;
    private int duration;
    private String mimeType;

    public AtmAudioMessageElement() {
        setType(MessageType._TYPE_AUDIO);
    }

    public AtmAudioMessageElement(String audioPath, long audioFileSize, int duration, String mimeType) {
        this();
        setContent(audioPath);
        this.audioFileSize = audioFileSize;
        this.duration = duration;
        this.mimeType = mimeType;
    }

    public String getAudioPath() { return content(); }

    public void setAudioPath(String audioPath) { setContent(audioPath); }

    public long getAudioFileSize() { return audioFileSize; }

    public void setAudioFileSize(long audioFileSize) { this.audioFileSize = audioFileSize; }

    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
