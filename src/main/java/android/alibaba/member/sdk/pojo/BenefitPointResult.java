package android.alibaba.member.sdk.pojo;

/**
 * Member benefit points of a page.
 */
public class BenefitPointResult {
    public String page;
    public String content;
}
