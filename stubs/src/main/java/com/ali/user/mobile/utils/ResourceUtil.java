// Stand-in for the login SDK's ResourceUtil: a string of the app's resources by its name (the
// name itself when the app has no such string), a view id by its name (0 when there is none).
package com.ali.user.mobile.utils;

import android.content.Context;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;

public class ResourceUtil {
    public static String getStringById(String name) {
        Context context = DataProviderFactory.getApplicationContext();
        if (context == null || name == null) {
            return name;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    public static int getViewId(String name) {
        Context context = DataProviderFactory.getApplicationContext();
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
