package com.alibaba.im.common.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.im.common.ImEngine;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.WxImUserFactory;
import com.alibaba.openatm.openim.model.WxImContact;

/**
 * Contacts of one account's IM engine, read from the account's contact store (NewContactManager).
 */
public class ImContactService {

    private final ImEngine mImEngine;

    public ImContactService(ImEngine imEngine) {
        mImEngine = imEngine;
    }

    /** The stored contact of that ali id as a user; null when the account has none. */
    @Nullable
    public ImUser getUser(String aliId) {
        if (TextUtils.isEmpty(aliId)) {
            return null;
        }
        return WxImUserFactory.createContact(NewContactManager.getInstance(mImEngine.getAliId()).getContact(aliId));
    }

    /** The signed-in user himself: his stored contact, else a user with his ali id. */
    public ImUser getSelfUser() {
        String selfAliId = mImEngine.getAliId();
        ImUser self = getUser(selfAliId);
        return self != null ? self : new WxImContact(selfAliId, null, null);
    }
}
