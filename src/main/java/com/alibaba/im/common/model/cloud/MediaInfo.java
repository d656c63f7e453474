/*
 * Describes one upload for a chat, built in two steps: the five values every upload needs go to
 * the Builder constructor, and the optional ones go through chained setters. build() then copies
 * them all into final fields. The private constructor leaves build() as the only way to make one.
 */
package com.alibaba.im.common.model.cloud;

import java.util.Map;

/**
 * A file to upload for a chat: its path and extension, sender and receiver ali ids, conversation,
 * what kind of send it is for (tracking), whether it is a local file, its shown name and extra data.
 */
public class MediaInfo {

    public final String filePath;
    public final String extension;
    public final String fromUid;
    public final String toUid;
    public final String cId;
    public final String trackType;
    public final boolean localFile;
    public final String fileName;
    public final Map<String, Object> extData;

    private MediaInfo(Builder b) {
        filePath = b.filePath;
        extension = b.extension;
        fromUid = b.fromUid;
        toUid = b.toUid;
        cId = b.cId;
        trackType = b.trackType;
        localFile = b.localFile;
        fileName = b.fileName;
        extData = b.extData;
    }

    /**
     * Optional values default to null, and localFile to false, when their setter is not called.
     */
    public static class Builder {
        private final String filePath;
        private final String extension;
        private final String fromUid;
        private final String toUid;
        private final String cId;
        private String trackType;
        private boolean localFile;
        private String fileName;
        private Map<String, Object> extData;

        public Builder(String filePath, String extension, String fromUid, String toUid, String cId) {
            this.filePath = filePath;
            this.extension = extension;
            this.fromUid = fromUid;
            this.toUid = toUid;
            this.cId = cId;
        }

        public Builder trackType(String trackType) {
            this.trackType = trackType;
            return this;
        }

        public Builder localFile(boolean localFile) {
            this.localFile = localFile;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * The map is stored as given, not copied, so later changes to it show in every MediaInfo
         * built from this builder.
         */
        public Builder extData(Map<String, Object> extData) {
            this.extData = extData;
            return this;
        }

        /**
         * The builder can be reused; each call snapshots its current values.
         */
        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
