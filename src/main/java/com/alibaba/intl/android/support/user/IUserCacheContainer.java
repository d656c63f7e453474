package com.alibaba.intl.android.support.user;

import android.content.Context;

import java.util.ArrayList;

/**
 * Cached lists kept per user (or role), so one user's data is never read for another.
 */
interface IUserCacheContainer {

    void init(String identity);

    String getUserIdentity();

    ArrayList<String> getCacheArrayList(Context context, String cacheKey);

    void putCacheArrayList(Context context, String cacheKey, ArrayList<String> values);

    void clean(Context context);
}
