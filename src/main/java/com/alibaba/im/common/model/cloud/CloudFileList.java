package com.alibaba.im.common.model.cloud;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of cloud-disk files (the personal disk or the files of a chat), newest first.
 */
public class CloudFileList implements Serializable {
    public ArrayList<CloudFile> list;
}
