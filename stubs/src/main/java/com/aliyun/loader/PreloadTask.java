// Stand-in for the Aliyun loader's preload task: a source and its preload settings.
package com.aliyun.loader;

import com.aliyun.player.nativeclass.PreloadConfig;
import com.aliyun.player.source.UrlSource;

public class PreloadTask {
    public final UrlSource source;
    public final PreloadConfig config;

    public PreloadTask(UrlSource source, PreloadConfig config) {
        this.source = source;
        this.config = config;
    }
}
