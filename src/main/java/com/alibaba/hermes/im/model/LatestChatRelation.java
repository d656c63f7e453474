package com.alibaba.hermes.im.model;

/**
 * The latest binding events that change how the conversation list shows a partner: the event's
 * id and its content, a URI whose "type" parameter names the card kind to show.
 */
public class LatestChatRelation {
    public String eventId;
    public String eventContent;
}
