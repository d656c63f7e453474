/*
 * Collects fields through chainable setters and applies them only in createBuilder. build() does
 * this at once without images. buildAsync() resolves the style named by setStyle through
 * PushCenter, downloads the image URLs on a new thread, then styles and builds on the main thread.
 * The id, tag and message id stay readable for whoever posts the result.
 */
package com.alibaba.intl.android.notification.builder;

import android.alibaba.support.base.service.pojo.ImageInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.alibaba.intl.android.notification.PushCenter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a system notification from a title and text plus the optional id, tag, group, channel,
 * click intent, actions, images and style (a style name registered in {@link PushCenter}).
 * Setters return T so subclasses keep their own type while chaining.
 */
public class NotificationBuilder<T extends NotificationBuilder> {

    /**
     * The fallback channel when mChannelId is null or empty.
     */
    public static final String DEFAULT_CHANNEL_ID = "default";

    private final Context mContext;
    private final String mTitle;
    private final String mContent;
    private int mId;
    private String mNotifyTag;
    private String mGroupName;
    private String mChannelId;
    private String mMsgId;
    private String mStyle;
    private PendingIntent mPendingIntent;
    private List<ImageInfo> mImageInfo;
    /**
     * Final and append-only: each build adds every action, in the order it was given.
     */
    private final List<NotificationCompat.Action> mActions = new ArrayList<>();

    public NotificationBuilder(Context context, String title, String content) {
        mContext = context;
        mTitle = title;
        mContent = content;
    }

    public T setId(int id) {
        mId = id;
        return self();
    }

    public int getId() {
        return mId;
    }

    public T setNotifyTag(String notifyTag) {
        mNotifyTag = notifyTag;
        return self();
    }

    public String getNotifyTag() {
        return mNotifyTag;
    }

    public T setGroupName(String groupName) {
        mGroupName = groupName;
        return self();
    }

    public T setChannelId(String channelId) {
        mChannelId = channelId;
        return self();
    }

    public T setPendingIntent(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
        return self();
    }

    public T setImageInfo(List<ImageInfo> imageInfo) {
        mImageInfo = imageInfo;
        return self();
    }

    public T setStyle(String style) {
        mStyle = style;
        return self();
    }

    public T addAction(NotificationCompat.Action action) {
        if (action != null) {
            mActions.add(action);
        }
        return self();
    }

    public T setMsgId(String msgId) {
        mMsgId = msgId;
        return self();
    }

    public String getMsgId() {
        return mMsgId;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // An unchecked cast; it holds when a subclass passes itself as T, as in X extends
        // NotificationBuilder<X>.
        return (T) this;
    }

    /**
     * Builds the notification without images.
     */
    public Notification build() {
        // A null style builder means no images and, when the content is non-empty, the big-text
        // style.
        return createBuilder(null).build();
    }

    /**
     * Loads the images off the main thread when a style with images is set, then hands the
     * notification to the callback on the main thread. Without a style or images the callback
     * runs at once on the calling thread.
     */
    public void buildAsync(final OnCallNotification callback) {
        // An empty style skips the lookup; a name that PushCenter does not know yields null.
        final NotificationStyleBuilder styleBuilder = TextUtils.isEmpty(mStyle) ? null
                : PushCenter.getInstance().getBuilderByStyle(mStyle);
        if (styleBuilder == null || mImageInfo == null || mImageInfo.isEmpty()) {
            callback.onCallNotification(build());
            return;
        }
        // The list is copied so that later setImageInfo calls or list edits do not reach the
        // loader thread; the ImageInfo entries themselves are shared.
        final List<ImageInfo> imageInfo = new ArrayList<>(mImageInfo);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The downloads block and run one after another, so a slow URL delays every later
                // image and the callback.
                final List<Bitmap> images = loadImages(imageInfo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fields are read now, not when buildAsync was called, so setters used in
                        // the meantime take effect; passing the style builder suppresses the
                        // big-text style.
                        NotificationCompat.Builder builder = createBuilder(styleBuilder);
                        // images may be empty when every download failed; the shown style builders
                        // then leave the builder unchanged, which gives a plain notification.
                        styleBuilder.applyStyle(builder, images);
                        callback.onCallNotification(builder.build());
                    }
                });
            }
        }, "NotificationImages").start();
    }

    private static List<Bitmap> loadImages(List<ImageInfo> imageInfo) {
        List<Bitmap> images = new ArrayList<>();
        for (ImageInfo info : imageInfo) {
            // Skipped entries shorten the result, so image positions need not match ImageInfo
            // positions: with entries [null, a, b], images[0] is a.
            if (info == null || TextUtils.isEmpty(info.imgUrl)) {
                continue;
            }
            // The stream is closed either way; a bad URL, an I/O error or any other exception
            // drops only that image.
            try (InputStream inputStream = new URL(info.imgUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    images.add(bitmap);
                }
            } catch (Exception ignore) {
            }
        }
        return images;
    }

    private NotificationCompat.Builder createBuilder(NotificationStyleBuilder styleBuilder) {
        // Example: an mChannelId of null or "" gives "default".
        String channelId = TextUtils.isEmpty(mChannelId) ? DEFAULT_CHANNEL_ID : mChannelId;
        // icon is 0 when the application declares none; the system chat icon is used then, since a
        // notification needs a small icon.
        int icon = mContext.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(mTitle)
                .setContentText(mContent)
                .setAutoCancel(true)
                .setContentIntent(mPendingIntent);
        // Big text is used only without a style builder; with one, any style comes from applyStyle
        // alone.
        if (styleBuilder == null && !TextUtils.isEmpty(mContent)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mContent));
        }
        if (!TextUtils.isEmpty(mGroupName)) {
            builder.setGroup(mGroupName);
        }
        for (NotificationCompat.Action action : mActions) {
            builder.addAction(action);
        }
        return builder;
    }

    @Override
    public String toString() {
        return "NotificationBuilder{id=" + mId + ", tag=" + mNotifyTag + ", channel=" + mChannelId
                + ", title=" + mTitle + ", msgId=" + mMsgId + "}";
    }

    public interface OnCallNotification {
        void onCallNotification(Notification notification);
    }
}
