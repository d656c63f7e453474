package com.alibaba.im.common.message;

import com.alibaba.im.common.ImEngine;

/**
 * The message service chosen when the IM services run with exception capture
 * (ImEngineStrategy.needImTryCatch); its callers only create it, so it works as ImMessageServiceDT.
 */
public class ImMessageServiceDTTryCatch extends ImMessageServiceDT {

    public ImMessageServiceDTTryCatch(ImEngine imEngine) {
        super(imEngine);
    }
}
