package com.alibaba.intl.android.material.bar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

/**
 * Styles a screen's system bars: the content is laid out under the status bar unless it fits
 * system windows, with the status and navigation bar colours and light or dark icons. The settings
 * are collected by the chained calls and applied to the window by init().
 */
public class ImmersionBar {

    private final Activity activity;
    private final Fragment fragment;
    private boolean fitsSystemWindows;
    private Integer statusBarColorRes;
    private boolean statusBarDarkFont;
    private Integer navigationBarColorRes;
    private boolean navigationBarDarkIcon;

    private ImmersionBar(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, null);
    }

    /** The fragment's activity is looked up when init() runs. */
    public static ImmersionBar with(Fragment fragment) {
        return new ImmersionBar(null, fragment);
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    public ImmersionBar statusBarColor(@ColorRes int colorRes) {
        statusBarColorRes = colorRes;
        return this;
    }

    /** Dark icons and text on the status bar, for a light bar colour. */
    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        statusBarDarkFont = darkFont;
        return this;
    }

    public ImmersionBar navigationBarColor(@ColorRes int colorRes) {
        navigationBarColorRes = colorRes;
        return this;
    }

    public ImmersionBar navigationBarDarkIcon(boolean darkIcon) {
        navigationBarDarkIcon = darkIcon;
        return this;
    }

    public void init() {
        Activity host = activity != null ? activity : fragment.getActivity();
        if (host == null || host.getWindow() == null) {
            return;
        }
        Window window = host.getWindow();
        View decor = window.getDecorView();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (statusBarColorRes != null) {
            window.setStatusBarColor(ContextCompat.getColor(host, statusBarColorRes));
        }
        if (navigationBarColorRes != null) {
            window.setNavigationBarColor(ContextCompat.getColor(host, navigationBarColorRes));
        }
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
        controller.setAppearanceLightStatusBars(statusBarDarkFont);
        controller.setAppearanceLightNavigationBars(navigationBarDarkIcon);
        ViewGroup content = decor.findViewById(android.R.id.content);
        View root = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (root != null) {
            root.setFitsSystemWindows(fitsSystemWindows);
            ViewCompat.requestApplyInsets(root);
        }
    }
}
