package android.alibaba.support.imaging.model;

/**
 * A media file could not be read or written.
 */
public class MediaException extends Exception {

    public MediaException(String message) {
        super(message);
    }
}
