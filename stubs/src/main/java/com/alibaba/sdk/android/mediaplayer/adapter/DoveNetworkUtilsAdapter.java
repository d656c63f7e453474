// Stand-in for the media SDK's network adapter of the Taobao player (the player asks nothing here).
package com.alibaba.sdk.android.mediaplayer.adapter;

public class DoveNetworkUtilsAdapter {
}
