// Stand-in for the login SDK's OceanRegisterParam: the base of the register forms' parameters,
// parcelled so that subclasses write their own fields after it (it carries none of its own here).
package com.ali.user.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OceanRegisterParam implements Parcelable {

    public OceanRegisterParam() {
    }

    public OceanRegisterParam(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
