package com.alibaba.im.common.model.cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details of one cloud-disk file as the disk service answers them: the file and its virus
 * scan result ("virus", "low", or clean). It travels between screens as a Parcelable.
 */
public class CloudFileDetail implements Parcelable {
    public CloudFile fileInfo;
    public String scanResult;

    public CloudFileDetail() {
    }

    protected CloudFileDetail(Parcel in) {
        fileInfo = (CloudFile) in.readSerializable();
        scanResult = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(fileInfo);
        dest.writeString(scanResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CloudFileDetail> CREATOR = new Creator<CloudFileDetail>() {
        @Override
        public CloudFileDetail createFromParcel(Parcel in) {
            return new CloudFileDetail(in);
        }

        @Override
        public CloudFileDetail[] newArray(int size) {
            return new CloudFileDetail[size];
        }
    };
}
