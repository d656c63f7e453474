package com.alibaba.im.common.model.card;

import java.util.Map;

/**
 * What a scene card is made from: its card type and the card's parameters.
 */
public class SceneCardParam {
    public int cardType;
    public Map<String, String> paramsMap;
}
