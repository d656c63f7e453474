// Stand-in for the IM PaaS SDK's (DingTalk DPS) module descriptor: a module (such as AIM) plugs
// per-user instances into the engine; the engine makes one for each user manager it creates.
package com.alibaba.dingpaas.base;

public final class DPSModuleInfo {

    /** Makes and drops the module's instance for a user. */
    public interface Factory {
        void onManagerCreated(DPSManager manager);

        void onManagerReleased(DPSUserId userId);
    }

    public final String name;
    public final Factory factory;

    public DPSModuleInfo(String name, Factory factory) {
        this.name = name;
        this.factory = factory;
    }
}
