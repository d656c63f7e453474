package com.alibaba.im.common.model.card;

/**
 * The template part of a dynamic business card as the card service sends it.
 */
public class FbCardTemplate {

    public String templateName;
    public String templateVersion;
    public String templateBin;
    public String templateUrl;
}
