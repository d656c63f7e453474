package android.alibaba.member.data;

/** The screen whose user-protection agreements are asked for (the privacy query's scene type). */
public enum AgreementScreenType {
    LOGIN("login");

    public final String screenType;

    AgreementScreenType(String screenType) {
        this.screenType = screenType;
    }
}
