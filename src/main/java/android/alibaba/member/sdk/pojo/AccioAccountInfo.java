/*
 * Holds the member profile and the usage counters the assistant shows, as public fields. These are
 * filled either one by one after the no-arg constructor or, apart from maskedMobile, all at once
 * through the full constructor.
 */
package android.alibaba.member.sdk.pojo;

/**
 * The member as the assistant shows it: id, nickname, avatar, email, plan type, wait-list and
 * multi-step points, delivery and whether the member registered recently.
 */
public class AccioAccountInfo {
    /**
     * Boxed, so it stays null when never set, unlike the int and boolean fields, which default to
     * 0 and false.
     */
    public Long aliId;
    public String nickName;
    public String avatarUrl;
    public String email;
    public String userType;
    public boolean isAddWaitList;
    public int remainingMultiStepPoints;
    public int trialMaxAgentMultiStepPoints;
    public DeliverTo deliverTo;
    public boolean recentRegisterUser;
    public String maskedMobile;

    public AccioAccountInfo() {
    }

    /**
     * Sets ten of the eleven fields; maskedMobile is left null and must be assigned directly.
     */
    public AccioAccountInfo(Long aliId, String nickName, String avatarUrl, String email, String userType,
                            boolean isAddWaitList, int remainingMultiStepPoints, int trialMaxAgentMultiStepPoints,
                            DeliverTo deliverTo, boolean recentRegisterUser) {
        this.aliId = aliId;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
        this.email = email;
        this.userType = userType;
        this.isAddWaitList = isAddWaitList;
        this.remainingMultiStepPoints = remainingMultiStepPoints;
        this.trialMaxAgentMultiStepPoints = trialMaxAgentMultiStepPoints;
        this.deliverTo = deliverTo;
        this.recentRegisterUser = recentRegisterUser;
    }
}
