package com.alibaba.im.common.model.translate;

/** One text of a batch translation answer. */
public class BatchTranslateResultItem {
    public String targetContent;
    public String srcLang;
    public String targetLang;
    public boolean translateSuccess;
    public String traceId;
}
