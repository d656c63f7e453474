package com.alibaba.openatm.model;

/**
 * Anything the IM engine keeps under an id (messages, conversations).
 */
public interface ImBaseModel {

    String getId();
}
