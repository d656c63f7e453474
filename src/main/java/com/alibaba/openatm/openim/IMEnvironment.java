package com.alibaba.openatm.openim;

/**
 * Where the IM engine runs: the app's domain on the IM PaaS (the part of every user id and
 * conversation id after "@").
 */
public class IMEnvironment {

    private static String sDomain = "icbu";

    public static String getDomain() {
        return sDomain;
    }
}
