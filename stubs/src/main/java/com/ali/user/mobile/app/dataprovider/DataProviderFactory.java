// Stand-in for the login SDK's DataProviderFactory: holds the data provider the app hands to the
// login SDK (null until one is set).
package com.ali.user.mobile.app.dataprovider;

public class DataProviderFactory {

    private static volatile DataProvider dataProvider;

    public static void setDataProvider(DataProvider provider) {
        dataProvider = provider;
    }

    public static DataProvider getDataProvider() {
        return dataProvider;
    }
}
