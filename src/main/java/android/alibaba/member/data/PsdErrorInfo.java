package android.alibaba.member.data;

import java.util.List;
import java.util.Map;

/**
 * What a password login answers when the password was wrong: the text to show, how to show it
 * ("pop" = dialog, else inline text), the other sign-in routes to recommend ("google", "email"),
 * the masked email of the account and extra texts keyed by route.
 */
public class PsdErrorInfo {

    private String title;
    private String message;
    private String showType;
    private String maskEmail;
    private List<String> recommendType;
    private Map<String, String> extMap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getMaskEmail() {
        return maskEmail;
    }

    public void setMaskEmail(String maskEmail) {
        this.maskEmail = maskEmail;
    }

    public List<String> getRecommendType() {
        return recommendType;
    }

    public void setRecommendType(List<String> recommendType) {
        this.recommendType = recommendType;
    }

    public Map<String, String> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, String> extMap) {
        this.extMap = extMap;
    }
}
