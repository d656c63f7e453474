package com.alibaba.openatm.openim;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.base.DPSEnvType;

import java.io.File;

/**
 * Where the IM engine runs: the app's domain on the IM PaaS (the part of every user id and
 * conversation id after "@"), the server environment (0 online, 1 pre-release, 2 daily; switched
 * from the debug settings) and the folder the engine keeps its stores in. The PaaS app key, the
 * long-link host and the Aladdin (host lookup) address are named nowhere in the tree: they stay
 * null, and the engine runs without them.
 */
public class IMEnvironment {

    public static final int ENV_ONLINE = 0;
    public static final int ENV_PRE_RELEASE = 1;
    public static final int ENV_DAILY = 2;

    private static String sDomain = "icbu";
    private static int sEnv = ENV_ONLINE;

    public static String getDomain() {
        return sDomain;
    }

    /** Unknown values keep the online environment. */
    public static void changeIMEnvironment(int env) {
        sEnv = env == ENV_PRE_RELEASE || env == ENV_DAILY ? env : ENV_ONLINE;
    }

    public static DPSEnvType getDPSEnvType() {
        switch (sEnv) {
            case ENV_PRE_RELEASE:
                return DPSEnvType.ENV_TYPE_PRE_RELEASE;
            case ENV_DAILY:
                return DPSEnvType.ENV_TYPE_DAILY;
            default:
                return DPSEnvType.ENV_TYPE_ONLINE;
        }
    }

    /** The engine's folder under the app's files, one per environment. */
    public static String getDatabasePath() {
        File base = SourcingBase.getInstance().getApplicationContext().getFilesDir();
        return new File(base, sEnv == ENV_ONLINE ? "dingpaas" : "dingpaas_" + sEnv).getAbsolutePath();
    }

    public static String getPaasAppKey() {
        return null;
    }

    public static String getDtLongLinkServerAddress() {
        return null;
    }

    public static String getAladdinBaseUrl() {
        return null;
    }
}
