package com.alibaba.im.common.contact.model;

import java.util.Objects;

/**
 * A contact whose profile is to be requested: his ali id and the chat token that lets the self
 * account see it (may be null). Equal by ali id, so a set asks once per contact.
 */
public class ContactRequestId {

    public final String aliId;
    public final String chatToken;

    public ContactRequestId(String aliId) {
        this(aliId, null);
    }

    public ContactRequestId(String aliId, String chatToken) {
        this.aliId = aliId;
        this.chatToken = chatToken;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactRequestId && Objects.equals(aliId, ((ContactRequestId) o).aliId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(aliId);
    }
}
