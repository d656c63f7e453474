package android.alibaba.image.sdk.pojo;

import java.util.ArrayList;

/**
 * What the video picker is asked for: the longest video allowed (ms), how many may be picked and
 * the paths already picked.
 */
public class VideoPickerModel {

    private int duration;
    private int maxPickSize;
    private ArrayList<String> imagesPicked;

    public VideoPickerModel setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public VideoPickerModel setMaxPickSize(int maxPickSize) {
        this.maxPickSize = maxPickSize;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxPickSize() {
        return maxPickSize;
    }

    public ArrayList<String> getImagesPicked() {
        return imagesPicked;
    }
}
