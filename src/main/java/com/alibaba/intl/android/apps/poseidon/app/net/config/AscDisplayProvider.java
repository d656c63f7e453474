/*
 * Holds the screen width, height and density for request parameters in one shared instance. Until
 * initDisplayMetrics fills them from the context's resources, width and height are 0 and density
 * is 1. handleConfigurationChanged refreshes the values after a configuration change and also
 * pushes the new size to DefaultParamsUtil. The device and display getters return the same stored
 * pixel sizes.
 */
package com.alibaba.intl.android.apps.poseidon.app.net.config;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.extras.DisplayProvider;

public class AscDisplayProvider implements DisplayProvider {
    
    private static AscDisplayProvider sInstance = new AscDisplayProvider();
    private              int   mDisplayWidth;
    private              int   mDisplayHeight;
    private              float mDisplayDensity;
    
    private AscDisplayProvider() {
        mDisplayWidth = 0;
        mDisplayHeight = 0;
        mDisplayDensity = 1.f;
    }
    
    public static AscDisplayProvider getInstance() {return sInstance;}
    
    private void setSize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }
    
    @Override
    public int getDeviceHeight() {
        return mDisplayHeight;
    }
    
    @Override
    public int getDeviceWidth() {
        return mDisplayWidth;
    }
    
    @Override
    public float getDisplayDensity() {
        return mDisplayDensity;
    }
    
    @Override
    public int getDisplayHeight() {
        return mDisplayHeight;
    }
    
    @Override
    public int getDisplayWidth() {
        return mDisplayWidth;
    }
    
    /**
     * Returns early on null arguments or when the pixel size is unchanged. Density is therefore
     * refreshed only when width or height changes, as in a rotation from 1080x2340 to 2340x1080.
     */
    public void handleConfigurationChanged(Context context, Configuration newConfig) {
        if (context == null || newConfig == null) {
            return;
        }
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int currentWidth = dm.widthPixels;
        int currentHeight = dm.heightPixels;
        
        if (currentWidth == mDisplayWidth && currentHeight == mDisplayHeight) {
            return;
        }
        setSize(currentWidth, currentHeight);
        DefaultParamsUtil.setDisplaySize(currentWidth, currentHeight);
        mDisplayDensity = dm.density;
    }
    
    @Override
    public void initDisplayMetrics(Context context) {
        // Unlike handleConfigurationChanged, this always overwrites the values and does not tell
        // DefaultParamsUtil; the context must be non-null.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setSize(dm.widthPixels, dm.heightPixels);
        mDisplayDensity = dm.density;
    }
}
