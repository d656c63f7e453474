package com.alibaba.intl.android.picture;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.support.imaging.ImageEditActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Scrawls on the gallery's current image (the "CacheFile" extra): hands it to the image editor,
 * the local copy when there is one, else its URL.
 */
public class ActScrawler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent().getSerializableExtra("CacheFile");
        if (extra instanceof CacheFile) {
            CacheFile file = (CacheFile) extra;
            Intent edit = new Intent(this, ImageEditActivity.class);
            if (!TextUtils.isEmpty(file.getLocalPath())) {
                edit.putExtra(ImageEditActivity.EXTRA_IMAGE_SOURCE_PATH, file.getLocalPath());
            } else {
                String url = !TextUtils.isEmpty(file.getFullImageUrl()) ? file.getFullImageUrl() : file.getUri();
                edit.putExtra(ImageEditActivity.EXTRA_IMAGE_REMOTE_URL, url);
            }
            startActivity(edit);
        }
        finish();
    }
}
