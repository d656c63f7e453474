package com.alibaba.hermes.im.model;

/**
 * The extra message a chat is opened with (the chat's extMsg): its custom info type tells which
 * card it asks the chat to send or float ("0" quotation, "1" order, "2" feedback, "8" business
 * card, "9" wholesale order).
 */
public class HermesCustomMessage {
    public String customInfoType;
}
