// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): the single-account client
// application. Its configuration is the app's raw JSON resource; one without a "client_id" is
// refused. There is no Microsoft sign-in service here: the account a sign-in hands back is the
// one the host holds (setHostAccount, none by default), and a sign-in with no host account ends
// cancelled, as when the user closes the sign-in page.
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static volatile IAuthenticationResult hostAccount;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String clientId;
    private IAccount currentAccount;

    private PublicClientApplication(String clientId) {
        this.clientId = clientId;
    }

    /** The account and token the device's sign-in page hands back next (null: the user cancels). */
    public static void setHostAccount(final String id, final String accessToken, final Map<String, ?> claims) {
        if (id == null) {
            hostAccount = null;
            return;
        }
        final IAccount account = new IAccount() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Map<String, ?> getClaims() {
                return claims;
            }
        };
        hostAccount = new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return accessToken;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                  final ISingleAccountApplicationCreatedListener listener) {
        String clientId = null;
        MsalException error = null;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            clientId = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").optString("client_id", null);
        } catch (Exception e) {
            error = new MsalClientException("invalid_configuration", "cannot read the configuration: " + e.getMessage());
        }
        if (error == null && (clientId == null || clientId.isEmpty())) {
            error = new MsalClientException("invalid_configuration", "no client_id in the configuration");
        }
        final MsalException failure = error;
        final String id = clientId;
        main.post(() -> {
            if (failure != null) {
                listener.onError(failure);
            } else {
                listener.onCreated(new PublicClientApplication(id));
            }
        });
    }

    @Override
    public void signIn(final SignInParameters parameters) {
        final IAuthenticationResult result = hostAccount;
        main.post(() -> {
            AuthenticationCallback callback = parameters.getCallback();
            if (result == null) {
                callback.onCancel();
            } else {
                currentAccount = result.getAccount();
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        main.post(() -> {
            if (currentAccount == null) {
                callback.onError(new MsalClientException("no_current_account", "no account is signed in"));
            } else {
                currentAccount = null;
                callback.onSignOut();
            }
        });
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        final IAccount account = currentAccount;
        main.post(() -> callback.onAccountLoaded(account));
    }
}
