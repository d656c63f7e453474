/*
 * Carries the id and time of a message to locate during a message search, and passes them between
 * Android components through a Parcel. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them: the string first, then the long.
 */
package com.alibaba.im.common.model.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * 搜索消息时传递的参数
 */
public class ChatSearchArgs implements Parcelable {

    private final String msgId;

    private final long msgTime;

    public ChatSearchArgs(String id, long time) {
        msgId = id;
        msgTime = time;
    }

    public static final Creator<ChatSearchArgs> CREATOR = new Creator<ChatSearchArgs>() {
        @Override
        public ChatSearchArgs createFromParcel(Parcel source) {
            return new ChatSearchArgs(source);
        }

        @Override
        public ChatSearchArgs[] newArray(int size) {
            return new ChatSearchArgs[size];
        }
    };

    public ChatSearchArgs(Parcel in) {
        // The read order must match writeToParcel exactly. Swapping the two reads would read the
        // id bytes as the time and garble both fields.
        msgId = in.readString();
        msgTime = in.readLong();
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /**
     * 是否传递了消息的id和时间
     * @param chatSearchArgs
     * @return if valid
     */
    public static boolean isValid(ChatSearchArgs chatSearchArgs) {
        // A time of 0 or below counts as not passed, just like a null or empty id. Only a non-null
        // object with both values set is valid.
        return chatSearchArgs != null && !TextUtils.isEmpty(chatSearchArgs.msgId) && chatSearchArgs.msgTime > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @NonNull
    public String toString() {
        return "ChatSearchArgs{" +
                "msgId='" + msgId +
                ", msgTime=" + msgTime +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(msgId);
        // The time is written after the id, matching the order read back in the Parcel
        // constructor.
        dest.writeLong(msgTime);
    }
}
