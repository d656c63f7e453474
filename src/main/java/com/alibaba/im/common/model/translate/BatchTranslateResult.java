package com.alibaba.im.common.model.translate;

import java.util.List;

/** Answer of a batch translation. */
public class BatchTranslateResult {
    public List<BatchTranslateResultItem> result;
}
