package android.alibaba.support.dynamicfeature;

/**
 * Where an install request of a feature module stands, as reported to monitoring.
 */
public enum DynamicFeatureRequestStatus {
    ACCEPT_REQUEST,
    REJECT_REQUEST,
    DOWNLOADING_REQUEST,
    REQUIRE_USER_CONFIRMATION,
    INSTALLED,
    FAILED,
    CANCELED_REQUEST
}
