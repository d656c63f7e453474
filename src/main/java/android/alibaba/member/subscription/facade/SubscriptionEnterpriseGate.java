package android.alibaba.member.subscription.facade;

import androidx.annotation.Nullable;

import unnamed.EnterpriseSpaceRegistry;

/**
 * 订阅侧 enterprise 空间判定.
 *
 * <p>注入的 {@link Checker} 判定为 enterprise 空间, 或 {@code EnterpriseSpaceRegistry.current()} 非 null 时命中.
 */
public final class SubscriptionEnterpriseGate {

    /**
     * 外部注入的 enterprise 空间判定.
     */
    public interface Checker {
        boolean isEnterpriseSpace();
    }

    /**
     * volatile so a checker set on one thread is visible to isEnterprise on another.
     */
    public static volatile Checker checker;

    public static void setChecker(@Nullable Checker c) {
        checker = c;
    }

    /**
     * 当前为 enterprise space 时返回 {@code true}.
     */
    public static boolean isEnterprise() {
        Checker c = checker;
        // The checker can only add a true result; returning false still falls back to the
        // registry.
        if (c != null && c.isEnterpriseSpace()) return true;
        return EnterpriseSpaceRegistry.current() != null;
    }

    /** 清除注入的 checker. */
    public static void clearChecker() {
        checker = null;
    }
}
