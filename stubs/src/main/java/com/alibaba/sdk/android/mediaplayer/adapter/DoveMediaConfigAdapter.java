// Stand-in for the media SDK's config adapter of the Taobao player: values come from Orange.
package com.alibaba.sdk.android.mediaplayer.adapter;

import com.taobao.media.MediaAdapteManager;
import com.taobao.orange.OrangeConfig;

public class DoveMediaConfigAdapter implements MediaAdapteManager.IMediaConfigAdapter {
    @Override
    public String getConfig(String group, String key, String defaultValue) {
        return OrangeConfig.getInstance().getConfig(group, key, defaultValue);
    }
}
