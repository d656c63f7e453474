// Stand-in for the player core's decoded-frame record (no frames are decoded here).
package com.cicada.player.utils;

public class FrameInfo {
}
