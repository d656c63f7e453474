package com.alibaba.im.common.model.cloud;

/**
 * The answer to saving a file into the personal cloud disk: code 200 saved, 3001 the file is
 * already there, any other code failed.
 */
public class BaseSaveResult {
    public int code;
}
