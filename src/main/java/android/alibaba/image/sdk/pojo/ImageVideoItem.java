package android.alibaba.image.sdk.pojo;

/**
 * One image or video of the device's media store as the multi image picker lists it. Its
 * members are written together with the picker, the one that reads them.
 */
public class ImageVideoItem {
}
