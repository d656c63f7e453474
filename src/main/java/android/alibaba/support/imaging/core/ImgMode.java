package android.alibaba.support.imaging.core;

/**
 * What a touch on the edit view does: nothing, draw with the pen, paint mosaic, or move the clip
 * frame.
 */
public enum ImgMode {
    NONE,
    DOODLE,
    MOSAIC,
    CLIP
}
