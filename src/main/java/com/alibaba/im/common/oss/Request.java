/*
 * Holds everything one file operation needs, read by flow handlers such as SaveFlow: sender and
 * receiver ids, the source URL and extension, the message and parent ids, and optional callbacks.
 * The nested Builder collects these values and build() copies them into the constructor, where
 * most become final. The public fields (file, mOssToken, md5, isFileExist, basePrepareInfo,
 * sentTimeBefore, scene) are not set there and are left for the code holding the request to fill.
 * The request also records one flow error; flowError() reports whether one has been set with a
 * positive code.
 */
package com.alibaba.im.common.oss;

import android.alibaba.support.fs2.oss.OssToken;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.model.cloud.BasePrepareInfo;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.model.cloud.Scene;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Request {

    /**
     * The check lowercases the extension first, so "PNG" matches "png"; the entries carry no dot,
     * so ".jpg" does not match.
     */
    private static final List<String> IMAGE_EXTENSION = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
    private final Context context;
    private final String fromAliId, toAliId;
    private final String fileUrl;
    private final String fileName;
    private final boolean mLocalFile;
    private final IViewStatus mIViewStatus;
    private final String trackType;
    private final long id;
    private final long parentId;
    private final Map<String, Object> extData;
    private final boolean sendAssetOpt;
    private final long startSendMediaTime;
    private final SendCallback mSendCallback;
    /**
     * Not final, but nothing here changes it after construction; it is read only through the
     * deprecated getInitWithoutCopy().
     */
    private boolean initWithoutCopy;
    private String cId;

    public File file;
    public OssToken mOssToken;
    public String md5;
    public boolean isFileExist;
    /**
     * Not final because setFileExt can replace the value given to the Builder after the request is
     * built.
     */
    private String fileExt;
    private String mMd5FileName;
    // 流程错误信息
    private int mFlowErrCode = 0;
    private String mFlowErrMsg = null;
    public BasePrepareInfo basePrepareInfo;
    public long sentTimeBefore;
    public Scene scene;

    /**
     * Copies each Builder field once, so later calls on the same Builder do not change a request
     * that is already built.
     */
    public Request(Builder b) {
        context = b.context;
        fromAliId = b.fromAliId;
        toAliId = b.toAliId;
        fileUrl = b.fileUrl;
        fileExt = b.fileExt;
        fileName = b.fileName;
        mLocalFile = b.mLocalFile;
        trackType = b.trackType;
        startSendMediaTime = b.startSendMediaTime;
        mIViewStatus = b.mIViewStatus;
        mSendCallback = b.mSendCallback;
        id = b.id;
        parentId = b.parentId;
        extData = b.extData;
        sendAssetOpt = b.sendAssetOpt;
        cId = b.cId;
        initWithoutCopy = b.initWithoutCopy;
    }

    public boolean flowError(){
        return mFlowErrCode > 0;
    }

    public String getCId(){
        return cId;
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    /**
     * Returns "" instead of null, so callers can use string methods directly. isImage() reads the
     * field itself and treats null as not an image.
     */
    public String getFileExt() {
        if (fileExt != null){
            return fileExt;
        }
        return "";
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getFlowErrCode() {
        return mFlowErrCode;
    }

    public String getFlowErrMsg() {
        return mFlowErrMsg;
    }

    @Nullable
    public IViewStatus getIViewStatus() {
        return mIViewStatus;
    }

    public long getId() {
        return id;
    }

    @Deprecated
    public boolean getInitWithoutCopy(){
        return initWithoutCopy;
    }

    public String getMd5FileName() {
        return mMd5FileName;
    }

    public long getParentId() {
        return parentId;
    }

    public String getSelfAliId() {
        return fromAliId;
    }

    public SendCallback getSendCallback() {
        return mSendCallback;
    }

    public long getStartSendMediaTime() {
        return startSendMediaTime;
    }

    public String getTargetAliId() {
        return toAliId;
    }

    public String getTrackType() {
        return trackType;
    }

    /*是否是图片*/
    public boolean isImage() {
        return fileExt != null && IMAGE_EXTENSION.contains(fileExt.toLowerCase());
    }

    public boolean isSaveToCloud() {
        // TextUtils.equals returns true for two equal strings and also when both ids are null.
        // Sending to your own id therefore counts as a save to the cloud.
        return TextUtils.equals(fromAliId, toAliId);
    }

    /* 是否支持本地文件*/
    public boolean localFile() {
        return mLocalFile;
    }

    public boolean sendAssetOpt() {
        return sendAssetOpt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    /**
     * Overwrites any earlier error; only the latest code and message are kept.
     */
    public void setFlowError(@NonNull ImOssError imOssError) {
        this.mFlowErrCode = imOssError.getCode();
        this.mFlowErrMsg = imOssError.getMsg();
    }

    public void setMd5FileName(String md5FileName) {
        mMd5FileName = md5FileName;
    }

    /**
     * The constructor takes the five values every request needs. The other fields are optional and
     * default to 0, false or null when their setters are not called. Each setter returns the
     * Builder so calls can be chained before build().
     */
    public static final class Builder {

        private final Context context;
        private final String fromAliId, toAliId;
        private final String fileUrl;
        private final String fileExt;
        private String fileName;
        private boolean mLocalFile;
        private String trackType;
        private long id;
        private long parentId;
        private long startSendMediaTime;
        private Map<String, Object> extData;
        private IViewStatus mIViewStatus;
        private SendCallback mSendCallback;
        private boolean sendAssetOpt;
        private boolean initWithoutCopy;
        private String cId;

        public Builder(Context context, String fromAliId, String toAliId, String fileUrl, String fileExt) {
            this.context = context;
            this.fromAliId = fromAliId;
            this.toAliId = toAliId;
            this.fileUrl = fileUrl;
            this.fileExt = fileExt;
        }

        /**
         * Each call creates a new Request from the Builder's current values.
         */
        public Request build() {
            return new Request(this);
        }

        public Builder sendAssetOpt(boolean sendAssetOpt) {
            this.sendAssetOpt = sendAssetOpt;
            return this;
        }

        public Builder setCId(String cId){
            this.cId = cId;
            return this;
        }

        public Builder setExtData(Map<String, Object> extData){
            this.extData = extData;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }


        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setInitWithoutCopy(boolean initWithoutCopy) {
            this.initWithoutCopy = initWithoutCopy;
            return this;
        }

        public Builder setLocalFile(boolean hasLocal) {
            mLocalFile = hasLocal;
            return this;
        }

        public Builder setParentId(long parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder setSendCallback(SendCallback sendCallback) {
            mSendCallback = sendCallback;
            return this;
        }

        public Builder setStartSendMediaTime(long startSendMediaTime) {
            this.startSendMediaTime = startSendMediaTime;
            return this;
        }

        public Builder setTrackType(String trackType) {
            this.trackType = trackType;
            return this;
        }

        /**
         * The view set here is what SaveFlow uses to show the loading dialog and, through
         * dismissDialog, to hide it.
         */
        public Builder setViewNotify(IViewStatus viewStatus) {
            this.mIViewStatus = viewStatus;
            return this;
        }

    }

}
