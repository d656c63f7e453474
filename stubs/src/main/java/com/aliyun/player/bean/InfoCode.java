// Stand-in for the Aliyun player's info kinds.
package com.aliyun.player.bean;

public enum InfoCode {
    Unknown, LoopingStart, BufferedPosition, CurrentPosition, AutoPlayStart, SwitchToSoftwareVideoDecoder, LocalCacheLoaded
}
