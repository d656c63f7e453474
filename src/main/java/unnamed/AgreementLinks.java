package unnamed;

/**
 * The legal pages the app links to (terms of use, privacy policy), opened through the router.
 */
public final class AgreementLinks {

    private static final String TERMS_OF_USE_URL = "https://legal.example/terms/terms_of_use.html";
    private static final String PRIVACY_POLICY_URL = "https://legal.example/terms/privacy_policy.html";

    private AgreementLinks() {
    }

    public static String termsOfUse() {
        return TERMS_OF_USE_URL;
    }

    public static String privacyPolicy() {
        return PRIVACY_POLICY_URL;
    }

    public static String getPrivacyPolicyUrl() {
        return PRIVACY_POLICY_URL;
    }
}
