// Stand-in for the IM PaaS SDK's (DingTalk AIM) module: one instance per signed-in user, made when
// the engine creates that user's manager, holding the user's conversation, message, group, search
// and trace services.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSManager;
import com.alibaba.dingpaas.base.DPSModuleInfo;
import com.alibaba.dingpaas.base.DPSUserId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AIMModule {
    private static final Map<DPSUserId, AIMModule> INSTANCES = new ConcurrentHashMap<>();

    private static final DPSModuleInfo MODULE_INFO = new DPSModuleInfo("AIM", new DPSModuleInfo.Factory() {
        @Override
        public void onManagerCreated(DPSManager manager) {
            INSTANCES.putIfAbsent(manager.getUserId(), new AIMModule(manager.getUserId()));
        }

        @Override
        public void onManagerReleased(DPSUserId userId) {
            INSTANCES.remove(userId);
        }
    });

    private final DPSUserId userId;
    private final AIMConvService convService;
    private final AIMMsgService msgService;
    private final AIMGroupService groupService;
    private final AIMSearchService searchService;
    private final AIMTraceService traceService;

    private AIMModule(DPSUserId userId) {
        this.userId = userId;
        this.convService = new AIMConvService(userId);
        this.msgService = new AIMMsgService(userId);
        this.groupService = new AIMGroupService(userId);
        this.searchService = new AIMSearchService(userId);
        this.traceService = new AIMTraceService(userId);
    }

    public static DPSModuleInfo getModuleInfo() {
        return MODULE_INFO;
    }

    /** The user's instance, null until the engine made a manager for the user. */
    public static AIMModule getModuleInstance(DPSUserId userId) {
        return userId == null ? null : INSTANCES.get(userId);
    }

    public DPSUserId getUserId() {
        return userId;
    }

    public AIMConvService getConvService() {
        return convService;
    }

    public AIMMsgService getMsgService() {
        return msgService;
    }

    public AIMGroupService getGroupService() {
        return groupService;
    }

    public AIMSearchService getSearchService() {
        return searchService;
    }

    public AIMTraceService getTraceService() {
        return traceService;
    }
}
