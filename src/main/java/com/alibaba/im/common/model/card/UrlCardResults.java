package com.alibaba.im.common.model.card;

import java.util.List;

/**
 * The link-card service's answer: one result per link asked.
 */
public class UrlCardResults {
    public List<UrlCardResult> result;
}
