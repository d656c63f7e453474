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

    /** The live session as the work UI reads it: {@code session.current()} is {@link #current()}. */
    public static final Live session = new Live();

    public static final class Live {
        public SessionHolder current() {
            return SessionHolder.current();
        }
    }

    /** The aliId; null when nobody is signed in. */
    public String getAliIdOrNull() {
        return accountId;
    }

    /** The account's email as shown to the user; empty when nobody is signed in. */
    public String getDisplayName() {
        String email = accountId == null ? null : MemberInterface.getInstance().getEmail();
        return email == null ? "" : email;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The key per-account preferences and caches are stored under; the aliId as well. */
    public String getAccountKey() {
        return accountId;
    }
}
