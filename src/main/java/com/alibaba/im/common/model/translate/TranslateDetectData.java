package com.alibaba.im.common.model.translate;

/** Answer of a language detection. */
public class TranslateDetectData {
}
