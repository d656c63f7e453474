package com.alibaba.intl.android.picture;

/**
 * The handle of a started image request.
 */
public abstract class ImageRequestTicket {
}
