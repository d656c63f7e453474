package com.alibaba.android.intl.weex.extend.pojo;

/**
 * A calendar notice a web page asks to add: title, content and the begin and end times (ms).
 */
public class WXInsertCalendarPojo {
    public String title;
    public String content;
    public long beginTime;
    public long endTime;
}
