package com.alibaba.openatm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that is the original (custom body) type number of a PaaS message.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PaasOriginalMsgType {
}
