package com.alibaba.hermes.im.model;

/**
 * The latest binding events that change how the conversation list shows a partner.
 */
public class LatestChatRelation {
}
