// Stand-in for the login SDK's OceanRegisterParam: the base of the register forms' parameters
// (here the slider check's token, signature and session, and the register session), parcelled so
// that subclasses write their own fields after it.
package com.ali.user.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OceanRegisterParam implements Parcelable {
    public String ncSessionId;
    public String ncSignature;
    public String ncToken;
    public String sessionId;

    public OceanRegisterParam() {
    }

    public OceanRegisterParam(Parcel in) {
        ncSessionId = in.readString();
        ncSignature = in.readString();
        ncToken = in.readString();
        sessionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ncSessionId);
        dest.writeString(ncSignature);
        dest.writeString(ncToken);
        dest.writeString(sessionId);
    }
}
