// Stand-in for MSAL (Microsoft Authentication Library for Android, not served): what a sign-in is started with.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class SignInParameters {
    private final Activity activity;
    private final List<String> scopes;
    private final AuthenticationCallback callback;

    private SignInParameters(Builder builder) {
        activity = builder.activity;
        scopes = builder.scopes;
        callback = builder.callback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Activity getActivity() {
        return activity;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public AuthenticationCallback getCallback() {
        return callback;
    }

    /**
     * This builder keeps only the activity, scopes and callback; the library's builder also takes
     * a login hint and a prompt, which this stub lacks.
     */
    public static class Builder {
        private Activity activity;
        private List<String> scopes;
        private AuthenticationCallback callback;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public SignInParameters build() {
            return new SignInParameters(this);
        }
    }
}
