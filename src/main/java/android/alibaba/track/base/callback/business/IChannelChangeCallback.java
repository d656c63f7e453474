package android.alibaba.track.base.callback.business;

/**
 * Told when the install channel the events carry changes.
 */
public interface IChannelChangeCallback {
}
