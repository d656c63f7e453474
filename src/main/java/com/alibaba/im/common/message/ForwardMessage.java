package com.alibaba.im.common.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.im.common.model.cloud.FileNode;

/**
 * What is to be forwarded, handed to the forward page in an intent ("forwardMessage"): a message
 * of a conversation (its id and conversation id), a piece of text, or a cloud-disk node (file or
 * folder). The sender's id is set by whoever starts the forward.
 */
public class ForwardMessage implements Parcelable {

    public String selfAliId;
    public String srcMsgId;
    public String srcCId;
    public String content;
    public FileNode fileNode;
    public boolean isFile;

    public ForwardMessage(String srcMsgId, String srcCId) {
        this.srcMsgId = srcMsgId;
        this.srcCId = srcCId;
    }

    public ForwardMessage(String content) {
        this.content = content;
    }

    public ForwardMessage(FileNode fileNode) {
        this.fileNode = fileNode;
    }

    protected ForwardMessage(Parcel in) {
        selfAliId = in.readString();
        srcMsgId = in.readString();
        srcCId = in.readString();
        content = in.readString();
        if (in.readInt() == 1) {
            fileNode = new FileNode(in.readLong(), in.readLong());
        }
        isFile = in.readInt() == 1;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(selfAliId);
        dest.writeString(srcMsgId);
        dest.writeString(srcCId);
        dest.writeString(content);
        dest.writeInt(fileNode != null ? 1 : 0);
        if (fileNode != null) {
            dest.writeLong(fileNode.id);
            dest.writeLong(fileNode.parentId);
        }
        dest.writeInt(isFile ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForwardMessage> CREATOR = new Creator<ForwardMessage>() {
        @Override
        public ForwardMessage createFromParcel(Parcel in) {
            return new ForwardMessage(in);
        }

        @Override
        public ForwardMessage[] newArray(int size) {
            return new ForwardMessage[size];
        }
    };
}
