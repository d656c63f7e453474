package android.alibaba.member.base;

import unnamed.AccountPreferences;

/**
 * Answer of a commerce preferences (currency, deliver-to country) query or save. An error may still
 * carry the snapshot the gateway returned with it, or null.
 */
public interface CommercePreferencesCallback {
    void onSuccess(AccountPreferences snapshot, boolean applied);

    void onError(String errorCode, AccountPreferences snapshot);
}
