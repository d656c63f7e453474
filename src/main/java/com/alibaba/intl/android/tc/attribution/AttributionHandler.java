package com.alibaba.intl.android.tc.attribution;

/**
 * One source of install attribution (Facebook deferred app links, Google/Firebase deferred deep
 * links): attribute() asks it and restores the link it names.
 */
public abstract class AttributionHandler {

    public abstract void attribute();
}
