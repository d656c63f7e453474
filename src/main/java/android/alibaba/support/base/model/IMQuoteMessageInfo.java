package android.alibaba.support.base.model;

/**
 * The quotation named by a quote message.
 */
public class IMQuoteMessageInfo {

    public String quotationId;
}
