// Stand-in for the login SDK's RegisterCountryModel: a region of the register form's region list
// (code, name, the letter it is sorted under, the flag images' base URL); handed back to the form
// as the parcelable "PARAM_COUNTRY_DATA"; its phone area code and the pattern a phone number of it must match.
package com.ali.user.mobile.rpc.register.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterCountryModel implements Parcelable {
    public String countryCode;
    public String countryName;
    public String sortLetters;
    public String countryFlagBaseUrl;
    public String areaCode;
    public String checkPattern;

    public RegisterCountryModel() {
    }

    protected RegisterCountryModel(Parcel in) {
        countryCode = in.readString();
        countryName = in.readString();
        sortLetters = in.readString();
        countryFlagBaseUrl = in.readString();
        areaCode = in.readString();
        checkPattern = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeString(sortLetters);
        dest.writeString(countryFlagBaseUrl);
        dest.writeString(areaCode);
        dest.writeString(checkPattern);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RegisterCountryModel> CREATOR = new Creator<RegisterCountryModel>() {
        @Override
        public RegisterCountryModel createFromParcel(Parcel in) {
            return new RegisterCountryModel(in);
        }

        @Override
        public RegisterCountryModel[] newArray(int size) {
            return new RegisterCountryModel[size];
        }
    };
}
