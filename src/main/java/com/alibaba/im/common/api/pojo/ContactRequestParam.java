package com.alibaba.im.common.api.pojo;

import com.alibaba.im.common.contact.model.ContactRequestId;

import java.util.List;

/**
 * Arguments of a contact-profile request: the contacts (ali id and chat token each) and the
 * secret conversation id the request is made for (may be null).
 */
public class ContactRequestParam extends ApiTokenParam {

    public final List<ContactRequestId> ids;
    public final String secretCId;

    public ContactRequestParam(List<ContactRequestId> ids, String secretCId) {
        this.ids = ids;
        this.secretCId = secretCId;
    }
}
