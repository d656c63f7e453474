package com.alibaba.im.common.model.im;

/**
 * A message's extra info handed around on its own (serialized like the info itself).
 */
public class IcbuMessageExtraInfoWrapper {

    private final IcbuMessageExtraInfo extraInfo;

    public IcbuMessageExtraInfoWrapper(IcbuMessageExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public IcbuMessageExtraInfo getExtraInfo() {
        return extraInfo;
    }
}
