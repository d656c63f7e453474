/*
 * The two static checks look only at the device. The sign-in side is a single helper per client
 * id, and its Google client is built on first use. Both sign-in paths launch the chooser under
 * REQUEST_SIGN_IN. The hosting activity or fragment must pass its result to onActivityResult,
 * which turns the chosen account into an SNSSignInAccount or into a cancel or error callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.ali.user.mobile.model.SNSSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.taobao.android.sns4android.SNSSignInAbstractHelper;
import com.taobao.android.sns4android.SNSSignInListener;

/**
 * Tells whether Google sign-in can be used on this device: installed means the Google Play services
 * package is present, available means Play services report themselves usable. An instance is the
 * Google sign-in helper for one server client id: it opens Google's account chooser and hands the
 * chosen account's id token to its listener (or, for auth, to the caller's listener only).
 */
public class GoogleAppChecker extends SNSSignInAbstractHelper {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    public static final String SNS_TYPE = "Google";
    /**
     * Pairs the launched chooser with its result in onActivityResult; other request codes are
     * ignored there.
     */
    public static final int REQUEST_SIGN_IN = 9001;

    private static GoogleAppChecker instance;

    private final String serverClientId;
    private GoogleSignInClient client;
    /**
     * Set only by auth, and cleared by each result and by the plain sign-ins, so it covers exactly
     * one pending chooser.
     */
    private SNSSignInListener authListener;

    private GoogleAppChecker(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAvailable(Context context) {
        // The package check comes first, so Play services are queried only when their package is
        // present.
        return isInstalled(context)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** The helper for this server client id (a new one when the id changes). */
    public static synchronized GoogleAppChecker getInstance(String serverClientId) {
        // String.valueOf lets two null ids count as equal. A different id replaces the helper, and
        // with it the built client and any pending auth listener.
        if (instance == null || !String.valueOf(serverClientId).equals(String.valueOf(instance.serverClientId))) {
            instance = new GoogleAppChecker(serverClientId);
        }
        return instance;
    }

    private GoogleSignInClient client(Activity activity) {
        if (client == null) {
            // Built once per helper, with the first activity seen; it asks Google for an id token
            // issued for the server client id, plus the email.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();
            client = GoogleSignIn.getClient(activity, options);
        }
        return client;
    }

    /** Signs in only to learn the account: the result goes to this listener, not to the SNS login. */
    public void auth(Activity activity, SNSSignInListener listener) {
        authListener = listener;
        activity.startActivityForResult(client(activity).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    public void signIn(Activity activity) {
        // Clearing the auth listener sends the result to the inherited SNS listener instead.
        authListener = null;
        activity.startActivityForResult(client(activity).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    public void signIn(Fragment fragment) {
        authListener = null;
        fragment.startActivityForResult(client(fragment.requireActivity()).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    public void signOut(Activity activity) {
        // Before any sign-in has built the client there is nothing to sign out of.
        if (client != null) {
            client.signOut();
        }
    }

    @Override
    public void signOut(Fragment fragment) {
        if (client != null) {
            client.signOut();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        // The auth listener wins over the SNS one and is dropped before use, so a later sign-in
        // does not reach it again.
        SNSSignInListener listener = authListener != null ? authListener : snsSignInListener;
        authListener = null;
        if (listener == null) {
            return;
        }
        try {
            // getResult throws ApiException when the sign-in failed, so reaching the next line
            // means an account was returned.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            SNSSignInAccount signInAccount = new SNSSignInAccount();
            signInAccount.snsType = SNS_TYPE;
            signInAccount.token = account.getIdToken();
            signInAccount.userId = account.getId();
            signInAccount.email = account.getEmail();
            signInAccount.firstName = account.getGivenName();
            signInAccount.lastName = account.getFamilyName();
            listener.onSucceed(signInAccount);
        } catch (ApiException e) {
            // A user who closed the chooser gets onCancel; every other status code goes to onError
            // with that code.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                listener.onCancel(SNS_TYPE);
            } else {
                listener.onError(SNS_TYPE, e.getStatusCode(), e.getMessage());
            }
        }
    }
}
