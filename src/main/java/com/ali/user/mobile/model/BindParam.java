/*
 * A serializable holder for four binding values, with toString joining them into an
 * ampersand-separated key=value string.
 */
package com.ali.user.mobile.model;

import java.io.Serializable;

public class BindParam implements Serializable {

    private static final long serialVersionUID = -3090063464818391781L;

    public String bizSence;

    public String signData;

    public String appKey;

    public String appId;

    @Override
    public String toString(){
        // The field bizSence is written under the key bizScene. Values are not encoded, so a null
        // prints as "null". For example, appKey "k" and appId "1" end with "&appKey=k&appId=1".
        return "bizScene=" + bizSence +
                "&signData=" + signData +
                "&appKey=" + appKey +
                "&appId=" + appId;
    }
}
