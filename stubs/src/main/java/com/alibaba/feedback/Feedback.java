// Stand-in for the feedback SDK. There is no feedback service here: open() sends the user to a mail
// app (ACTION_SENDTO, no address) with the scene as subject, and keeps the scenes opened so far.
package com.alibaba.feedback;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.feedback.bean.SceneParam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Feedback {
    private static final Feedback INSTANCE = new Feedback();

    private final List<String> openedScenes = new CopyOnWriteArrayList<>();

    public static Feedback getInstance() {
        return INSTANCE;
    }

    public void open(SceneParam param) {
        if (param == null || param.activity == null) {
            return;
        }
        openedScenes.add(param.scene);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + param.scene);
        if (intent.resolveActivity(param.activity.getPackageManager()) != null) {
            param.activity.startActivity(intent);
        }
    }

    public List<String> getOpenedScenes() {
        return openedScenes;
    }
}
