package android.alibaba.hermesbase.pojo;

/**
 * The extra message a chat opened from a feedback carries.
 */
public class IMFeedbackChatMsg {
    public IMFeedbackMessageInfo customFeedbackInfo;
}
