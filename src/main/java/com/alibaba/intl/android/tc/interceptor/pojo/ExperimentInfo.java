package com.alibaba.intl.android.tc.interceptor.pojo;

import java.io.Serializable;

/**
 * An A/B experiment deciding a rule's destination: the experiment and the variable whose value is
 * the path.
 */
public class ExperimentInfo implements Serializable {
    public String testKey;
    public String bucketName;
}
