package com.alibaba.openatm.openim.factory;

import androidx.annotation.Nullable;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.WxImContact;
import com.alibaba.openatm.openim.model.WxImContactProfile;

/**
 * Builds IM users: from the self account's stored contact when there is one, else from the ids alone.
 */
public final class WxImUserFactory {

    private WxImUserFactory() {
    }

    /** The stored contact as a user; null without one. */
    @Nullable
    public static ImUser createContact(@Nullable NContact contact) {
        if (contact == null) {
            return null;
        }
        return new WxImContact(contact.getAliId(), contact.getLoginId(), new WxImContactProfile(contact.getAvatarUrl(),
                contact.getCompanyName(), contact.getContactSource(), contact.getFirstName(), contact.getLastName()));
    }

    /** The user of that ali id: the stored contact of the self account, else a user with just the ids. */
    public static ImUser createContactById(String selfAliId, String loginId, String aliId) {
        ImUser user = createContact(aliId != null ? NewContactManager.getInstance(selfAliId).getContact(aliId) : null);
        if (user instanceof WxImContact && user.getLoginId() == null) {
            ((WxImContact) user).setLoginId(loginId);
        }
        return user != null ? user : new WxImContact(aliId, loginId, null);
    }

    /** The sender of the message as a user. */
    public static ImUser createContactBysMsg(String selfAliId, AIMMessage message) {
        String senderAliId = message.getSender() != null ? message.getSender().getUid() : null;
        return createContactById(selfAliId, null, senderAliId);
    }
}
