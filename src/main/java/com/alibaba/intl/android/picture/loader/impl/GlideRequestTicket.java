package com.alibaba.intl.android.picture.loader.impl;

import com.alibaba.intl.android.picture.ImageRequestTicket;

/**
 * A Glide request's handle: the target it was loaded into.
 */
public class GlideRequestTicket extends ImageRequestTicket {

    public Object targetObject;
}
