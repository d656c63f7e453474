package unnamed;

/**
 * The legal pages the app links to (terms of use, privacy policy), opened through the router.
 */
public final class AgreementLinks {

    private static final String TERMS_OF_USE_URL = "https://legal.example/terms/terms_of_use.html";
    private static final String PRIVACY_POLICY_URL = "https://legal.example/terms/privacy_policy.html";
    /** The one-click authorization's own terms and policy (sign-up through another account). */
    private static final String AUTH_TERMS_URL = "https://legal.example/terms/authorization_terms.html";
    private static final String AUTH_POLICY_URL = "https://legal.example/terms/authorization_privacy_policy.html";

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

    public static String getTermsUrl() {
        return TERMS_OF_USE_URL;
    }

    public static String getPrivacyUrl() {
        return PRIVACY_POLICY_URL;
    }

    public static String getTermsOfUseUrl() {
        return TERMS_OF_USE_URL;
    }

    public static String getPolicyUrl() {
        return PRIVACY_POLICY_URL;
    }

    public static String getAuthTermsUrl() {
        return AUTH_TERMS_URL;
    }

    public static String getAuthPolicyUrl() {
        return AUTH_POLICY_URL;
    }
}
