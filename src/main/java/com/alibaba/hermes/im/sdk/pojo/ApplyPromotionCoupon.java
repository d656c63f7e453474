package com.alibaba.hermes.im.sdk.pojo;

/**
 * The answer to applying for a seller's promotion coupon.
 */
public class ApplyPromotionCoupon {
    /** Whether the call succeeded (the coupon was given). */
    public boolean mtopSuccess;
}
