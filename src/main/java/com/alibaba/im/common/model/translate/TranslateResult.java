package com.alibaba.im.common.model.translate;

import java.util.List;

/** Answer of a message translation. */
public class TranslateResult {
    public List<TranslatedItem> translatedItems;
}
