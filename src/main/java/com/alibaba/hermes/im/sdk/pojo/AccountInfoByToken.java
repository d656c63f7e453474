package com.alibaba.hermes.im.sdk.pojo;

/**
 * The account a chat token stands for, as the chat service decodes it: errorCode "200" with the
 * partner's ids in object, "300" when the service degrades, any other code a failure.
 */
public class AccountInfoByToken {
    public Account object;
    public String errorCode;
    public String errorMsg;

    public static class Account {
        public String targetAliId;
        public String targetLoginId;
    }
}
