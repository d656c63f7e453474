package unnamed;

import android.alibaba.member.base.MemberInterface;

/**
 * The signed-in account as the work runtime keys its state by: the account's aliId, read afresh on
 * each {@link #current()} call (null when nobody is signed in).
 */
public final class SessionHolder {
    private final String accountId;

    private SessionHolder(String accountId) {
        this.accountId = accountId;
    }

    public static SessionHolder current() {
        return new SessionHolder(MemberInterface.getInstance().getAliId());
    }

    public String getAccountId() {
        return accountId;
    }

    /** The key per-account preferences and caches are stored under; the aliId as well. */
    public String getAccountKey() {
        return accountId;
    }
}
