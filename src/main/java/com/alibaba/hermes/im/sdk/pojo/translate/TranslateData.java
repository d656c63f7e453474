package com.alibaba.hermes.im.sdk.pojo.translate;

/** Answer of a text translation. */
public class TranslateData {
}
