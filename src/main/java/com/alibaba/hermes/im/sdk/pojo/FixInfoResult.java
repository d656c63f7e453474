package com.alibaba.hermes.im.sdk.pojo;

/**
 * The answer to a conversation-fix query.
 */
public class FixInfoResult {
}
