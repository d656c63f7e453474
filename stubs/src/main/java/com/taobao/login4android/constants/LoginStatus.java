// Stand-in for the login SDK's LoginStatus: the social sign-in order, the default one (the app's
// own channel order: google, microsoft, alibaba) and the one a server answer sets.
package com.taobao.login4android.constants;

public class LoginStatus {

    public static String[] defaultList = {"google", "microsoft", "alibaba"};

    public static String[] snsList;
}
