package android.alibaba.member.subscription.data.model;

/**
 * What a coupon code redeems: the store product it unlocks and whether buying it upgrades the
 * current subscription ("UPGRADE").
 */
public class PromotionInfo {
    public String promotionInfo;
    public String actionType;
}
