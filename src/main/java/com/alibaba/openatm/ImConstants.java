package com.alibaba.openatm;

/**
 * Names the IM code shares between the chat screen and the message service.
 */
public final class ImConstants {
    /** TrackFrom scene of the first load of a chat's messages. */
    public static final String TRACK_FROM_MSG_FIRST_LOAD = "msgFirstLoad";

    private ImConstants() {
    }
}
