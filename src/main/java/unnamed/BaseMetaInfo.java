package unnamed;

/**
 * Who publishes and from which system; the common part of a publish record.
 */
public class BaseMetaInfo {
    public String userNick;
    public String userId;
    public String systemName;
    public String systemVersion;

    public BaseMetaInfo(String userNick, String userId, String systemName, String systemVersion) {
        this.userNick = userNick;
        this.userId = userId;
        this.systemName = systemName;
        this.systemVersion = systemVersion;
    }
}
