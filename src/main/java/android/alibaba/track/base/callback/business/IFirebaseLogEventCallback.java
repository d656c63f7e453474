package android.alibaba.track.base.callback.business;

/**
 * Receives events that are also logged to Firebase.
 */
public interface IFirebaseLogEventCallback {
}
