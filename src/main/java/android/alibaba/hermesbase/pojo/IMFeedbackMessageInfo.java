package android.alibaba.hermesbase.pojo;

/**
 * The feedback (or inquiry) a chat was opened from: its encrypted feedback and trade ids, and
 * whether it came from an inquiry made in the message center ("true").
 */
public class IMFeedbackMessageInfo {
    public String encryFeedbackId;
    public String encryTradeId;
    public String mcToImInquiry;
}
