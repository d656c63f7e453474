/*
 * Plain data holder for account info: nickname, user type, registration and waitlist flags,
 * multi-step point counts, a masked mobile number and a delivery destination, with no behavior of
 * its own.
 */
package android.alibaba.member.interfaceimpl;

import android.alibaba.member.sdk.pojo.DeliverTo;

import androidx.annotation.Keep;

/**
 * Accio user info.
 */
@Keep
public class AccioAccountResponseDto {

    /**
     * Accio nick name
     */
    public String nickName;

    public boolean recentRegisterUser;
    /**
     * user type.
     */
    public String userType;

    public int trialMaxAgentMultiStepPoints;

    public int remainingMultiStepPoints;

    public String maskedMobile;

    public DeliverTo deliverTo;

    public boolean isAddWaitList;
}
