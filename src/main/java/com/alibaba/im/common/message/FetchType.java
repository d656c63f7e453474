package com.alibaba.im.common.message;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Direction of a message-list load: 0 newer messages (after the anchor), 1 older ones.
 */
@IntDef({FetchType.NEXT, FetchType.PREVIOUS})
@Retention(RetentionPolicy.SOURCE)
public @interface FetchType {
    int NEXT = 0;
    int PREVIOUS = 1;
}
