package android.alibaba.member.inquiry;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's Google sign-in host (Play services and its sign-in page): the
 * results it hands back to the app's startActivityForResult, in the extras the served
 * GoogleSignIn.getSignedInAccountFromIntent reads ("googleSignInAccount", "googleSignInStatus").
 */
final class GoogleSignInHost {
    private GoogleSignInHost() {
    }

    /** The user picked the account and consented to grantedScopes; serverAuthCode is Google's code. */
    static Intent signedIn(String email, String serverAuthCode, String... grantedScopes) {
        List<Scope> scopes = new ArrayList<>();
        for (String scope : grantedScopes) {
            scopes.add(new Scope(scope));
        }
        // GoogleSignInAccount's own parcel form (it has no public builder with a server auth code)
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, "10" + Math.abs(email.hashCode()), false);
        SafeParcelWriter.writeString(parcel, 3, "id-token-" + serverAuthCode, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeString(parcel, 7, serverAuthCode, false);
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(parcel, 9, "obfuscated-" + email, false);
        SafeParcelWriter.writeTypedList(parcel, 10, scopes, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Play services is installed and up to date on the device. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }
}
