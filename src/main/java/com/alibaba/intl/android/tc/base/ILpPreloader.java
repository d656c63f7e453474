package com.alibaba.intl.android.tc.base;

/**
 * Loads the data of a landing page ahead of opening it (added through
 * TrafficCenter.addIndexingLandingPagePreloader).
 */
public interface ILpPreloader {

    /**
     * @return true when this preloader took the URL
     */
    boolean preload(String url);
}
