package com.alibaba.hermes.im.sdk.pojo;

/**
 * A chat partner's devices as the chat service answers them.
 */
public class ContactUserDeviceInfo {
}
