// Stand-in for the Taobao media SDK's live warm-up settings.
package com.taobao.mediaplay.model;

public class MediaLiveWarmupConfig {
}
