// Stand-in for the login SDK's DataProviderFactory: holds the data provider the app hands to the
// login SDK; until the app sets one, a provider with the defaults (site 0, the device's language)
// answers. The application context is the provider's, else the running application's.
package com.ali.user.mobile.app.dataprovider;

import android.content.Context;

public class DataProviderFactory {

    private static volatile DataProvider dataProvider;

    public static void setDataProvider(DataProvider provider) {
        dataProvider = provider;
    }

    public static synchronized DataProvider getDataProvider() {
        if (dataProvider == null) {
            dataProvider = new DataProvider();
        }
        return dataProvider;
    }

    public static Context getApplicationContext() {
        Context context = getDataProvider().getContext();
        if (context != null) {
            return context;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
