package android.alibaba.member;

import android.alibaba.member.options.SNSSignInOption;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;

/**
 * Member module state shared by the sign-in pages: the security control token, the country
 * picked for phone sign-in, and whether the signed-in account is a main account.
 */
public class MemberManager {

    public static String secCtl = "";

    public static String selectedCountryCode;

    /** The server environment (mtop env mode: 0 online, 1 pre, 2 daily) the member APIs go to. */
    public static int sEnvMode;

    /** Sets the member APIs' server environment, following the mtop env switch. */
    public static void setEnvMode(int envMode) {
        sEnvMode = envMode;
    }

    /**
     * The SNS platforms and their app credentials the sign-in pages offer. The app's own setting:
     * SNS sign-in on (Alibaba and Microsoft need no app id; the member module's start adds Google's
     * client id, a resource of this build).
     */
    private static SNSSignInOption sSnsSignInOption = new SNSSignInOption().setSNSSignInEnabled(true);

    public static SNSSignInOption getSnsSignInOption() {
        return sSnsSignInOption;
    }

    /** Replaces the SNS platforms offered and their app ids. */
    public static void setSnsSignInOption(SNSSignInOption option) {
        sSnsSignInOption = option;
    }

    /** A signed-in account that is not a virtual (VM) account. */
    public static boolean isMainAccount() {
        AccountInfo info = BizMember.getInstance().getAccountInfoWithSid();
        return info != null && !info.isVMAccount;
    }
}
