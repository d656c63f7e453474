// Stand-in for ijkplayer's wrapper of the system player (not served): the plain play clock.
package tv.danmaku.ijk.media.player;

public class NativeMediaPlayer extends MonitorMediaPlayer {
}
