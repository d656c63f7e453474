package com.alibaba.intl.android.tc.interceptor.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The app-links rules, first match wins.
 */
public class AppLinksConfig implements Serializable {
    public List<IndexingRule> rules;
}
