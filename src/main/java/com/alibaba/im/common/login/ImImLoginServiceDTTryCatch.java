package com.alibaba.im.common.login;

import com.alibaba.im.common.ImEngine;

/**
 * The sign-in service chosen when the IM services run with exception capture
 * (ImEngineStrategy.needImTryCatch); its callers only create it, so it signs in as ImLoginServiceDT.
 */
public class ImImLoginServiceDTTryCatch extends ImLoginServiceDT {

    public ImImLoginServiceDTTryCatch(ImEngine imEngine) {
        super(imEngine);
    }
}
