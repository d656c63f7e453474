package android.alibaba.member;

import android.text.TextUtils;

/**
 * Where the current sign-in came from: the page that opened it ("from") and, for sign-ins that
 * completed, the source channel recorded for the next sign-up/registration.
 */
public final class MemberModule {
    private static final MemberModule INSTANCE = new MemberModule();

    private volatile String from;
    private volatile String sourceChannel;

    private MemberModule() {
    }

    public static MemberModule getInstance() {
        return INSTANCE;
    }

    /** The page that opened the sign-in (null or empty: none named). */
    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    /** Records the entry a plain sign-in came from as the source channel (blank: the page's from). */
    public void recordLoginFrom(String from) {
        sourceChannel = TextUtils.isEmpty(from) ? this.from : from;
    }

    public String getSourceChannel() {
        return sourceChannel == null ? "" : sourceChannel;
    }
}
