/*
 * Chooses which implementations of the IM login, message and conversation services to create for
 * an ImEngine. Each getter picks either the try-catch variant or the plain DT variant according to
 * needImTryCatch. As an Orange config listener, the class also stores the needTryCatch switch from
 * its namespace in the "imAb" preference file. needImTryCatch delegates to lessThanAndroidM, which
 * returns false, so the getters shown here build the plain DT services.
 */
package com.alibaba.im.common.utils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.conversation.ImConversationService;
import com.alibaba.im.common.conversation.ImConversationServiceDT;
import com.alibaba.im.common.conversation.ImConversationServiceDTTryCatch;
import com.alibaba.im.common.login.ImImLoginServiceDTTryCatch;
import com.alibaba.im.common.login.ImLoginService;
import com.alibaba.im.common.login.ImLoginServiceDT;
import com.alibaba.im.common.message.ImMessageService;
import com.alibaba.im.common.message.ImMessageServiceDT;
import com.alibaba.im.common.message.ImMessageServiceDTTryCatch;
import com.taobao.orange.OrangeConfig;
import com.taobao.orange.OrangeConfigListenerV1;

import java.util.Map;

import unnamed.PreferenceHelper;

/**
 * 获取im相关的服务实例
 */
public class ImEngineStrategy implements OrangeConfigListenerV1 {

    public static final String NAMESPACE_TRY_CATCH_IM_SERVICE_CONFIGS = "tryCatchImServiceConfigs";
    public static final String KEY_NEED_IM_TRY_CATCH = "needTryCatch";

    /**
     * Holder class: INSTANCE is created when getInstance first touches Singleton, and JVM class
     * initialisation makes that creation happen once.
     */
    public static final class Singleton {
        private static final ImEngineStrategy INSTANCE = new ImEngineStrategy();

        private Singleton() {
        }
    }

    public static ImEngineStrategy getInstance() {
        return Singleton.INSTANCE;
    }

    private ImEngineStrategy() {
    }

    @Override
    public void onConfigUpdate(String s, boolean b) {
        if (NAMESPACE_TRY_CATCH_IM_SERVICE_CONFIGS.equals(s)) {
            Map<String, String> configs = OrangeConfig.getInstance().getConfigs(NAMESPACE_TRY_CATCH_IM_SERVICE_CONFIGS);
            // The default of true applies only when the namespace returns no config map. With a
            // map present, the flag is true only for the exact string "1", so a missing key or a
            // value of "true" stores false.
            boolean needTryCatch = true;
            if (configs != null) {
                String needTryCatchStr = configs.get(KEY_NEED_IM_TRY_CATCH);
                needTryCatch = "1".equals(needTryCatchStr);
            }
            // The result is written to the "imAb" preference file under needTryCatch; the service
            // getters in this class do not read that preference.
            PreferenceHelper.putBooleanInFile(SourcingBase.getInstance().getApplicationContext(), "imAb", KEY_NEED_IM_TRY_CATCH, needTryCatch);
        }
    }

    public ImLoginService getLoginService(ImEngine imEngine){
        if(needImTryCatch()){
            return new ImImLoginServiceDTTryCatch(imEngine);
        }else {
            return new ImLoginServiceDT(imEngine);
        }
    }

    public ImMessageService getMessageService(ImEngine imEngine){
        if(needImTryCatch()){
            return new ImMessageServiceDTTryCatch(imEngine);
        }else {
            return new ImMessageServiceDT(imEngine);
        }
    }

    public ImConversationService getConversationService(ImEngine imEngine){
        if(needImTryCatch()){
            return new ImConversationServiceDTTryCatch(imEngine);
        }else {
            return new ImConversationServiceDT(imEngine);
        }
    }

    public boolean needImTryCatch(){
        return lessThanAndroidM();
    }

    public static boolean lessThanAndroidM(){
        return false;
    }
}
