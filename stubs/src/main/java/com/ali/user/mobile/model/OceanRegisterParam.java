// Stand-in for the login SDK's OceanRegisterParam: the base of the register forms' parameters
// (here the slider check's token, signature and session, and the register session), parcelled so
// that subclasses write their own fields after it; and the form's values (names, company, e-mail,
// password, country and phone, the social account, agreements).
package com.ali.user.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OceanRegisterParam implements Parcelable {
    public String ncSessionId;
    public String ncSignature;
    public String ncToken;
    public String sessionId;
    public String locale;
    public String checkCode;
    public String countryCode;
    public String mobileAreaCode;
    public String mobileNum;
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String companyName;
    public String thirdUserId;
    public String thirdType;
    public String smsVerifiedToken;
    public boolean haveCompany;
    public boolean edmAgreement;
    public boolean voice;
    /** The agreements ticked on the form (not parcelled). */
    public java.util.List<String> agreementIds;

    public OceanRegisterParam() {
    }

    public OceanRegisterParam(Parcel in) {
        ncSessionId = in.readString();
        ncSignature = in.readString();
        ncToken = in.readString();
        sessionId = in.readString();
        locale = in.readString();
        checkCode = in.readString();
        countryCode = in.readString();
        mobileAreaCode = in.readString();
        mobileNum = in.readString();
        email = in.readString();
        password = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        companyName = in.readString();
        thirdUserId = in.readString();
        thirdType = in.readString();
        smsVerifiedToken = in.readString();
        haveCompany = in.readByte() != 0;
        edmAgreement = in.readByte() != 0;
        voice = in.readByte() != 0;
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
        dest.writeString(locale);
        dest.writeString(checkCode);
        dest.writeString(countryCode);
        dest.writeString(mobileAreaCode);
        dest.writeString(mobileNum);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(companyName);
        dest.writeString(thirdUserId);
        dest.writeString(thirdType);
        dest.writeString(smsVerifiedToken);
        dest.writeByte((byte) (haveCompany ? 1 : 0));
        dest.writeByte((byte) (edmAgreement ? 1 : 0));
        dest.writeByte((byte) (voice ? 1 : 0));
    }
}
