// Stand-in for the media SDK's measure adapter of the Taobao player (nothing is measured here).
package com.alibaba.sdk.android.mediaplayer.adapter;

public class DoveMediaMeasureAdapter {
}
