package com.alibaba.im.common.model.cloud;

/**
 * The answer to putting a file into a chat's disk: the file made ready for the chat (null when
 * it failed).
 */
public class BaseCloudFile {
    public CloudFileCard result;
}
