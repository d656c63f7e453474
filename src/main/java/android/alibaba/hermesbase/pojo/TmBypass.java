package android.alibaba.hermesbase.pojo;

/**
 * The answer of the chat-bypass check for a target: the shop account that should answer the chat
 * (ali id, login id, its chat token) and whether the message is handed on to it.
 */
public class TmBypass {
    public String shopAliId;
    public String shopLoginId;
    public String shopTargetChatToken;
    public String distributeMessage;

    public String getShopAliId() {
        return shopAliId;
    }

    public String getShopLoginId() {
        return shopLoginId;
    }

    public String getShopTargetChatToken() {
        return shopTargetChatToken;
    }
}
