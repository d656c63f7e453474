package com.alibaba.openatm.model;

/**
 * The profile shown for a chat contact.
 */
public interface ImUserProfile {

    String getAvatar();

    String getCompanyName();

    /**
     * @return where the contact comes from, see the contact-source constants of the conversation list
     */
    String getContactSource();

    String getFirstName();

    String getLastName();

    /** The label the buyer gave the contact; null when none is kept for it. */
    default String getTag() {
        return null;
    }
}
