package com.alibaba.intl.android.attach;

/** The kinds of attachment file the app tells apart (by name ending) to pick an icon and a viewer. */
public enum EnumFileType {
    Image, Html, Audio, Video, Text, Pdf, Word, Excel, PPT, Unknown
}
