// Stand-in for the Aliyun player's playing scenes.
package com.aliyun.player.nativeclass;

public enum PlayerScene { NONE, LONG, MEDIUM, SHORT, LIVE }
