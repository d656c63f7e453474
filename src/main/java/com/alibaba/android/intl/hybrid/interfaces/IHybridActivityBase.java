package com.alibaba.android.intl.hybrid.interfaces;

/**
 * What a hybrid page's fragment asks of the activity around it: show a title, hear that the page
 * changed, and how the screen is laid out.
 */
public interface IHybridActivityBase {

    boolean setTitle(String title);

    boolean onPageUpdate(String url);

    boolean isScreenTransparent();

    boolean isContentOverlapsNavigationBar();
}
