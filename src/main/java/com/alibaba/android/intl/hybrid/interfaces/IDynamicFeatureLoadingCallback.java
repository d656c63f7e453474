package com.alibaba.android.intl.hybrid.interfaces;

import android.content.Intent;

/** Hears the result of the feature loading screen a web container started; true when it took the result. */
public interface IDynamicFeatureLoadingCallback {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
