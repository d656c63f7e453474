package com.alibaba.im.common.model.card;

/**
 * Where a scene card is shown.
 */
public enum CardScene {
    /** A one-to-one chat. */
    P2P
}
