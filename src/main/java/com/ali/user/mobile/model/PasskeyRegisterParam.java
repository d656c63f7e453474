/*
 * Extends OceanRegisterParam with passkey registration fields and makes it Parcelable.
 * writeToParcel writes the parent's data and then the subclass fields. The Parcel constructor
 * reads them back in the same order, and CREATOR uses that constructor to rebuild instances.
 */
package com.ali.user.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public class PasskeyRegisterParam extends OceanRegisterParam implements Parcelable {

    public String userID;
    public String credentialID;
    public String clientDataJSON;
    public String attestationObject;
    /**
     * Stored in the parcel as a single byte, 1 for true and 0 for false.
     */
    public boolean isPasskey = false;
    public List<String> agreementIds;

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "PasskeyRegisterParam{" +
                "userID='" + userID + '\'' +
                ", credentialID='" + credentialID + '\'' +
                ", clientDataJSON='" + clientDataJSON + '\'' +
                ", attestationObject='" + attestationObject + '\'' +
                ", isPasskey=" + isPasskey +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The parent is written first, matching the super(in) call that reads first in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.userID);
        dest.writeString(this.credentialID);
        dest.writeString(this.clientDataJSON);
        dest.writeString(this.attestationObject);
        dest.writeByte(this.isPasskey ? (byte) 1 : (byte) 0);
    }

    /**
     * Used when building the object in code. Its fields start as null, and isPasskey starts as
     * false.
     */
    public PasskeyRegisterParam() {
    }
    /**
     * Reads must follow the exact write order in writeToParcel, so a field added or moved in one
     * method must be mirrored in the other.
     */
    public PasskeyRegisterParam(Parcel in) {
        super(in);
        this.userID = in.readString();
        this.credentialID = in.readString();
        this.clientDataJSON = in.readString();
        this.attestationObject = in.readString();
        // Any non-zero byte reads back as true.
        this.isPasskey = in.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism uses this static CREATOR to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator<PasskeyRegisterParam> CREATOR = new Parcelable.Creator<PasskeyRegisterParam>( ) {
        public PasskeyRegisterParam createFromParcel( Parcel source ) {
            return new PasskeyRegisterParam(source);
        }

        public PasskeyRegisterParam[] newArray( int size ) {
            // Returns an array of the requested size filled with nulls.
            return new PasskeyRegisterParam[ size ];
        }
    };
}
