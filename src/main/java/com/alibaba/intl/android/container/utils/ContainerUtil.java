/*
 * Returns the given context or, when it is null, the top activity held by ActivityTraceHelper;
 * returns null if no activity is tracked or its reference has been cleared.
 */
package com.alibaba.intl.android.container.utils;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Activity;
import android.content.Context;

import java.lang.ref.Reference;

public class ContainerUtil {
  public static Context wrapContext(Context context) {
    if (context == null) {
      Reference<Activity> activityReference = ActivityTraceHelper.getInstance().getTopActivity();
      if (activityReference == null || (context = activityReference.get()) == null) {
        return null;
      }
    }

    return context;
  }
}
