package com.alibaba.hermes.im.sdk.pojo;

/**
 * The account a chat token stands for, as the chat service decodes it.
 */
public class AccountInfoByToken {
}
