package android.alibaba.member.data;

/**
 * The agreement shown on the sign-in page: whether an entity agreement applies and its links.
 */
public class AgreementInfo {
    private String entity;
    private String privacyUrl;
    private String userUrl;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }
}
