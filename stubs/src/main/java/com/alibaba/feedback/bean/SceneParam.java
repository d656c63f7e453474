// Stand-in for the feedback SDK: the page a feedback form is opened from and its scene name.
package com.alibaba.feedback.bean;

import android.app.Activity;

public class SceneParam {
    public final Activity activity;
    public final String scene;

    public SceneParam(Activity activity, String scene) {
        this.activity = activity;
        this.scene = scene;
    }
}
