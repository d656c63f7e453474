package android.alibaba.image.sdk.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The multi image picker's options in one intent extra: how many may be picked, whether videos
 * show, the page that opened it, whether the original image can be sent and the longest video (ms).
 */
public class CommonImagePickerModel implements Parcelable {

    public int maxPickSize;
    public boolean isNeedVideo;
    public String sourcePage;
    public boolean enableOriginalImage = true;
    public int videoMaxDuration;

    public CommonImagePickerModel(int maxPickSize, boolean isNeedVideo, String sourcePage) {
        this.maxPickSize = maxPickSize;
        this.isNeedVideo = isNeedVideo;
        this.sourcePage = sourcePage;
    }

    protected CommonImagePickerModel(Parcel in) {
        maxPickSize = in.readInt();
        isNeedVideo = in.readByte() != 0;
        sourcePage = in.readString();
        enableOriginalImage = in.readByte() != 0;
        videoMaxDuration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxPickSize);
        dest.writeByte((byte) (isNeedVideo ? 1 : 0));
        dest.writeString(sourcePage);
        dest.writeByte((byte) (enableOriginalImage ? 1 : 0));
        dest.writeInt(videoMaxDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonImagePickerModel> CREATOR = new Creator<CommonImagePickerModel>() {
        @Override
        public CommonImagePickerModel createFromParcel(Parcel in) {
            return new CommonImagePickerModel(in);
        }

        @Override
        public CommonImagePickerModel[] newArray(int size) {
            return new CommonImagePickerModel[size];
        }
    };
}
