package com.alibaba.im.common.model.cloud;

/**
 * The details of one cloud-disk file as the disk service answers them.
 */
public class CloudFileDetail {
    public CloudFile fileInfo;
}
