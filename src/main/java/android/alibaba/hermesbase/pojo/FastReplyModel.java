package android.alibaba.hermesbase.pojo;

/**
 * One quick reply of a user: its row id, its text, and its type, which also orders the list (the
 * default phrases have type 1, each phrase saved or edited later the highest type + 1).
 */
public class FastReplyModel {
    private String id;
    private String fastReplyContent;
    private int type;
    private String userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFastReplyContent() {
        return fastReplyContent;
    }

    public void setFastReplyContent(String fastReplyContent) {
        this.fastReplyContent = fastReplyContent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
