// Stand-in for the login SDK's DataProvider: the app's settings for the login SDK; here the login
// site the app signs in to.
package com.ali.user.mobile.app.dataprovider;

public class DataProvider {

    private int site;

    public int getSite() {
        return site;
    }

    public void setSite(int site) {
        this.site = site;
    }
}
