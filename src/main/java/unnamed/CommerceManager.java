/*
 * fetchPreferences and updatePreferences share one path. Each refuses at once when no account is
 * signed in, then runs the gateway call as a network job whose answer goes through toSnapshot.
 * toSnapshot turns a failed answer into an exception whose message becomes the error code, builds
 * the snapshot from the data JSON, and stores it with its version only while the same account is
 * still signed in. Error callbacks get the last stored snapshot, so a caller can keep showing it.
 */
package unnamed;

import android.alibaba.member.base.CommercePreferencesCallback;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.biz.BizMember;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The signed-in account's commerce preferences (currency, deliver-to country): the last snapshot
 * the gateway answered, the query and the save (which sends the version it last saw). reset()
 * forgets the snapshot (sign-in and sign-out). Answers come on the main thread.
 */
public final class CommerceManager {

    private static final CommerceManager INSTANCE = new CommerceManager();

    /**
     * Written by toSnapshot inside the network job and read by callers, hence volatile; version is
     * the number the gateway returned with the stored snapshot, and 0 after reset().
     */
    private volatile AccountPreferences preferences;
    private volatile int version;

    public static CommerceManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
        preferences = null;
        version = 0;
    }

    public AccountPreferences getPreferences() {
        return preferences;
    }

    public void fetchPreferences(CommercePreferencesCallback callback) {
        String accountId = MemberInterface.getInstance().getAccountId();
        // The account id is captured before the job starts so toSnapshot can tell whether the
        // account changed while the call was in flight.
        if (accountId == null || !MemberInterface.getInstance().isLoggedIn()) {
            if (callback != null) callback.onError("NOT_LOGGED_IN", null);
            return;
        }
        TaskFactory.forJob(() -> toSnapshot(accountId,
                BizMember.getInstance().getApiMember().queryCommercePreferences()))
                .success(snapshot -> {
                    if (callback != null) callback.onSuccess(snapshot, true);
                })
                .error(e -> {
                    // On failure the caller gets the last stored snapshot, which is null after
                    // reset() or before any successful answer.
                    if (callback != null) callback.onError(errorCode(e), preferences);
                })
                .fireNetworkAsync();
    }

    /** A null currency or country keeps the one in preferences. */
    public void updatePreferences(AccountPreferences current, String currency, String country,
                                  CommercePreferencesCallback callback) {
        String accountId = MemberInterface.getInstance().getAccountId();
        if (accountId == null || !MemberInterface.getInstance().isLoggedIn()) {
            if (callback != null) callback.onError("NOT_LOGGED_IN", current);
            return;
        }
        // With currency "USD", country null and current delivering to "DE", the save sends USD and
        // DE; if current is null as well, the country goes as null.
        String newCurrency = currency != null ? currency : current == null ? null : current.getCurrency();
        String newCountry = country != null ? country : current == null ? null : current.getDeliverTo();
        // version is read when the job runs, so the save carries the number from the latest stored
        // snapshot, or 0 when none is stored.
        TaskFactory.forJob(() -> toSnapshot(accountId,
                BizMember.getInstance().getApiMember().saveCommercePreferences(version, newCurrency, newCountry)))
                .success(snapshot -> {
                    if (callback != null) callback.onSuccess(snapshot, true);
                })
                .error(e -> {
                    if (callback != null) callback.onError(errorCode(e), preferences);
                })
                .fireNetworkAsync();
    }

    private AccountPreferences toSnapshot(String accountId, MtopResponseWrapper response) throws Exception {
        if (response == null || !response.isApiSuccess()) {
            // A null response becomes NETWORK_ERROR; otherwise the gateway's return code becomes
            // the message, which errorCode hands to the callback.
            throw new IllegalStateException(response == null ? "NETWORK_ERROR" : response.getRetCode());
        }
        String json = response.getDataAsJsonString();
        // A missing data body yields an empty object, so currency and deliverTo come out null and
        // version 0.
        JSONObject data = json == null ? new JSONObject() : JSON.parseObject(json);
        AccountPreferences snapshot = new AccountPreferences(accountId, data.getString("currency"), data.getString("deliverTo"));
        // An answer for an account that has since signed out or been replaced still reaches the
        // callback but is not stored, so it cannot overwrite the current account's state.
        if (accountId.equals(MemberInterface.getInstance().getAccountId())
                && MemberInterface.getInstance().isLoggedIn()) {
            version = data.getIntValue("version");
            preferences = snapshot;
        }
        return snapshot;
    }

    private static String errorCode(Throwable e) {
        // Falls back to NETWORK_ERROR for exceptions that carry no message.
        return e.getMessage() != null ? e.getMessage() : "NETWORK_ERROR";
    }
}
