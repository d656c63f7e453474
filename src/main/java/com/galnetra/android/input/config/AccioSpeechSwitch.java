/*
 * Keeps the speech-input feature switches in one process-wide instance. Construction first fills
 * every field from SpeechConfigStore, then registers an Orange listener for the
 * accio_speech_config namespace and applies that namespace's current values at once.
 * applyOrangeConfig parses each known key, and only when a value differs does it update the
 * volatile field and the store. If any field changed, it commits the store once and hands one
 * SpeechConfig snapshot to every registered ConfigChangeListener. Getters read the volatile fields
 * directly, so callers see remote updates without re-reading storage.
 */
package com.galnetra.android.input.config;

import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.Logger5;
import unnamed.SpeechConfigStore;

public class AccioSpeechSwitch {

    public static final String TAG = "AccioSpeechSwitch";
    public static final String CONFIG_GROUP = "accio_speech_config";
    /**
     * Set to true at the end of loadFromStorage, before the Orange listener is registered, so true
     * means stored values are loaded, not that a remote config has arrived.
     */
    public volatile boolean initialized = false;

    // === 缓存的配置值 ===
    public volatile boolean showSpeech = false; // 关闭状态下，默认不展示语音输入
    /**
     * The initializers in this block run before the constructor body, and loadFromStorage then
     * replaces every one, so the live starting values come from SpeechConfigStore; the list is
     * replaced whole on change, never mutated in place.
     */
    public volatile List<String> languageEnableList = Arrays.asList("en", "es", "pt", "fr", "de", "ja", "ko"); // 支持的语言列表
    public volatile boolean webSocketPreConnect = true; // webSocket是否预连接
    public volatile boolean appendAudioWavHeader = false; // 音频数据是否开启拼接wav头
    public volatile boolean needLanguageList = true; // speech音频语言参数列表是否传递
    /**
     * Held in seconds; getAudioTimeOutMillis converts it for callers that need milliseconds.
     */
    public volatile int audioTimeOut = 120; // 音频超时时间（秒）
    public volatile boolean downGradeAliYun = true; // 阿里云降级开关
    public volatile String host = "platform-api.wisprflow.ai"; // 识别地址
    public volatile boolean audioDataBinaryFormat = true; // 语音识别音频数据二进制传输开关
    public volatile boolean openAudioSilence = true; // 语音识别音量检测开关

    /**
     * Only compared with the incoming "configVersion" key to detect a version change; it is not
     * part of SpeechConfig snapshots and a version change alone does not notify listeners.
     */
    public String configVersion;

    public static final String VOICE_GATE_TAG = "AccioVoiceGate";

    // === 配置变更监听器 ===
    public final Set<ConfigChangeListener> listeners = new CopyOnWriteArraySet<>();
    
    // === 懒加载单例 ===
    public static class InstanceHolder {
        public static final AccioSpeechSwitch INSTANCE = new AccioSpeechSwitch();

        public static AccioSpeechSwitch get() {
            return INSTANCE;
        }
    }

    /**
     * The first call runs the constructor, which reads storage and registers with Orange, so it
     * should not be made before both are usable.
     */
    public static AccioSpeechSwitch getInstance() {
        return InstanceHolder.get();
    }

    // 配置变更监听器接口
    public interface ConfigChangeListener {
        /**
         * Runs on whichever thread called applyOrangeConfig, either the Orange callback thread or
         * the thread constructing the singleton.
         */
        void onConfigChanged(SpeechConfig config);
    }

    // 配置快照类
    public static class SpeechConfig {
        public final boolean showSpeech;
        public final List<String> languageEnableList;
        public final boolean webSocketPreConnect;
        public final boolean appendAudioWavHeader;
        public final boolean needLanguageList;
        /**
         * Declared long while the switch keeps an int, so the value is widened when the snapshot
         * is built.
         */
        public final long audioTimeOut;
        public final boolean downGradeAliYun;
        public final String host;
        public final boolean audioDataBinaryFormat; // 语音识别音频数据二进制传输开关
        public final boolean openAudioSilence; // 语音识别音量检测开关


        public SpeechConfig(boolean showSpeech, List<String> languageEnableList, 
                        boolean webSocketPreConnect, boolean appendAudioWavHeader,
                        boolean needLanguageList, long audioTimeOut,
                        boolean downGradeAliYun, String host, boolean audioDataBinaryFormat, boolean openAudioSilence) {
            this.showSpeech = showSpeech;
            this.languageEnableList = languageEnableList;
            this.webSocketPreConnect = webSocketPreConnect;
            this.appendAudioWavHeader = appendAudioWavHeader;
            this.needLanguageList = needLanguageList;
            this.audioTimeOut = audioTimeOut;
            this.downGradeAliYun = downGradeAliYun;
            this.host = host;
            this.audioDataBinaryFormat = audioDataBinaryFormat;
            this.openAudioSilence = openAudioSilence;
        }


        @Override
        public String toString() {
            return "AccioSpeechConfig{" +
                    "showSpeech=" + showSpeech +
                    ", languageEnableList=" + languageEnableList +
                    ", webSocketPreConnect=" + webSocketPreConnect +
                    ", appendAudioWavHeader=" + appendAudioWavHeader +
                    ", needLanguageList=" + needLanguageList +
                    ", audioTimeOut=" + audioTimeOut +
                    ", downGradeAliYun=" + downGradeAliYun +
                    ", host='" + host + '\'' +
                    ", audioDataBinaryFormat=" + audioDataBinaryFormat +
                    ", openAudioSilence=" + openAudioSilence +
                    '}';
        }
    }
    
    // 构造时先加载本地配置，再注册Orange监听
    public AccioSpeechSwitch() {
        loadFromStorage();
        registerOrangeListener();
    }
    
    /**
     * 从本地存储加载配置
     */
    public final void loadFromStorage() {
        SpeechConfigStore speechConfigStore = SpeechConfigStore.getInstance();
        configVersion = speechConfigStore.getConfigVersion();
        showSpeech = speechConfigStore.isShowSpeech();
        languageEnableList = speechConfigStore.getLanguageEnableList();
        webSocketPreConnect = speechConfigStore.isWebSocketPreConnect();
        appendAudioWavHeader = speechConfigStore.isAppendAudioWavHeader();
        needLanguageList = speechConfigStore.isNeedLanguageList();
        audioTimeOut = speechConfigStore.getAudioTimeOut();
        downGradeAliYun = speechConfigStore.isDownGradeAliYun();
        host = speechConfigStore.getHost();
        audioDataBinaryFormat = speechConfigStore.isAudioDataBinaryFormat();
        openAudioSilence = speechConfigStore.isOpenAudioSilence();

        Logger5.info(TAG, "[LOAD] 从SP加载配置 - ShowSpeech: " + showSpeech + ", LanguageList: " + languageEnableList + ", WebSocketPreConnect: " + webSocketPreConnect + ", AppendAudioWavHeader: " + appendAudioWavHeader + ", NeedLanguageList: " + needLanguageList + ", AudioTimeOut: " + audioTimeOut + ", DownGradeAliYun: " + downGradeAliYun + ", Host: " + host + ", AudioDataBinaryFormat: " + audioDataBinaryFormat+ ", OpenAudioSilence: " + openAudioSilence);
        Logger5.debug(VOICE_GATE_TAG, "[INIT] 单例构造,从SP加载: showSpeech=" + showSpeech + ", configVersion=" + configVersion);

        initialized = true;
    }
    
    /**
     * 注册Orange配置监听器
     */
    public final void registerOrangeListener() {
        // The callback ignores the configs map it receives and re-reads the whole namespace from
        // OrangeConfig, so applyOrangeConfig always sees the full key set.
        OConfigListener orangeListener = new OConfigListener() {
            @Override
            public void onConfigUpdate(String namespace, Map<String, String> configs) {
                // Only this namespace is handled; updates for any other namespace are dropped.
                if (CONFIG_GROUP.equals(namespace)) {
                    applyOrangeConfig(OrangeConfig.getInstance().getConfigs(namespace));
                }
            }
        };
        
        // 设置监听器到OrangeConfig
        OrangeConfig.getInstance().registerListener(new String[]{CONFIG_GROUP}, orangeListener, true);
        
        // 立即获取当前配置
        Map<String, String> currentConfigs = OrangeConfig.getInstance().getConfigs(CONFIG_GROUP);
        // A null or empty map at startup leaves the stored values in place.
        if (currentConfigs != null && !currentConfigs.isEmpty()) {
            applyOrangeConfig(currentConfigs);
        }
        
        Logger5.info(TAG, "[INIT] Orange配置监听器已注册");
    }
    
    /**
     * 应用Orange配置到本地
     */
    public final void applyOrangeConfig(Map<String, String> configs) {
        if (configs == null || configs.isEmpty()) {
            Logger5.warn(TAG, "[CONFIG] 配置为空，跳过更新");
            Logger5.debug(VOICE_GATE_TAG, "[CONFIG] Orange配置为空,跳过更新 -> showSpeech保持: " + showSpeech);
            return;
        }

        Logger5.info(TAG, "[CONFIG] 处理Orange配置更新: " + configs);

        String newConfigVersion = configs.get("configVersion");
        // The version is saved before the try block and independent of the other keys, so an
        // unchanged version with changed switches still updates them.
        if (!TextUtils.isEmpty(newConfigVersion) && !newConfigVersion.equals(configVersion)) {
            Logger5.info(TAG, "[VERSION] 配置版本变更: " + newConfigVersion);
            SpeechConfigStore.getInstance().saveConfigVersion(newConfigVersion);
            configVersion = newConfigVersion;
        }

        try {
            SpeechConfigStore speechConfigStore = SpeechConfigStore.getInstance();
            boolean configChanged = false;

            // 处理语音展示开关
            String showSpeechStr = configs.get("showSpeech");
            Logger5.debug(VOICE_GATE_TAG, "[CONFIG] Orange原始showSpeech=" + showSpeechStr + ", 当前内存值=" + showSpeech);
            if (!TextUtils.isEmpty(showSpeechStr)) {
                // Boolean keys accept "1" or "true" in any case as true; any other non-empty text,
                // for example "0", "yes" or "on", becomes false.
                boolean newShowSpeech = "1".equals(showSpeechStr) || "true".equalsIgnoreCase(showSpeechStr);
                if (showSpeech != newShowSpeech) {
                    showSpeech = newShowSpeech;
                    speechConfigStore.saveShowSpeech(showSpeech);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 语音显示开关: " + showSpeech);
                }
            }


            // 处理支持语言列表
            String languageListStr = configs.get("languageEnableList");
            if (!TextUtils.isEmpty(languageListStr)) {
                try {
                    // 清理字符串并分割
                    String cleanedLanguageListStr = languageListStr.replaceAll("[\\[\\]\"\\s]", "");
                    List<String> newLanguageList = Arrays.asList(cleanedLanguageListStr.split(","));

                    // 列表有变化时才更新缓存
                    if (!newLanguageList.equals(languageEnableList)) {
                        languageEnableList = newLanguageList;
                        speechConfigStore.saveLanguageEnableList(languageEnableList);
                        configChanged = true;
                        Logger5.info(TAG, "[UPDATE] 支持语言列表: " + languageEnableList);
                    }
                } catch (Exception e) {
                    Logger5.warn(TAG, "[ERROR] 语言列表配置格式错误: " + languageListStr);
                    // 格式错误时不更新，保持当前值
                }
            }

            // 处理WebSocket预连接开关
            String webSocketPreConnectStr = configs.get("isWebSocketPreConnect");
            if (!TextUtils.isEmpty(webSocketPreConnectStr)) {
                boolean newWebSocketPreConnect = "1".equals(webSocketPreConnectStr) || "true".equalsIgnoreCase(webSocketPreConnectStr);
                if (webSocketPreConnect != newWebSocketPreConnect) {
                    webSocketPreConnect = newWebSocketPreConnect;
                    speechConfigStore.saveWebSocketPreConnect(webSocketPreConnect);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] WebSocket预建连开关: " + webSocketPreConnect);
                }
            }

            // 处理音频拼接wav头开关
            String appendAudioWavHeaderStr = configs.get("appendAudioWavHeader");
            if (!TextUtils.isEmpty(appendAudioWavHeaderStr)) {
                boolean newAppendAudioWavHeader = "1".equals(appendAudioWavHeaderStr) || "true".equalsIgnoreCase(appendAudioWavHeaderStr);
                if (appendAudioWavHeader != newAppendAudioWavHeader) {
                    appendAudioWavHeader = newAppendAudioWavHeader;
                    speechConfigStore.saveAppendAudioWavHeader(appendAudioWavHeader);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 音频拼接wav头开关: " + appendAudioWavHeader);
                }
            }

            // 处理语音音频语言参数列表传递开关
            String needLanguageListStr = configs.get("needLanguageList");
            if (!TextUtils.isEmpty(needLanguageListStr)) {
                boolean newValue = "1".equals(needLanguageListStr) || "true".equalsIgnoreCase(needLanguageListStr);
                if (needLanguageList != newValue) {
                    needLanguageList = newValue;
                    speechConfigStore.saveNeedLanguageList(needLanguageList);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 语言参数列表传递开关: " + needLanguageList);
                }
            }

            // 处理语音超时时间
            String audioTimeOutStr = configs.get("audioTimeOut");
            if (!TextUtils.isEmpty(audioTimeOutStr)) {
                try {
                    // Accepts plain integers only: "90" sets 90 seconds, while "90s" or "1.5"
                    // throw and keep the current value; zero and negative numbers are taken as
                    // they are, with no range check.
                    int newTimeOut = Integer.parseInt(audioTimeOutStr);
                    if (audioTimeOut != newTimeOut) {
                        audioTimeOut = newTimeOut;
                        speechConfigStore.saveAudioTimeOut(audioTimeOut);
                        configChanged = true;
                        Logger5.info(TAG, "[UPDATE] 语音超时时间: " + audioTimeOut + "s");
                    }
                } catch (NumberFormatException e) {
                    Logger5.warn(TAG, "[ERROR] 语音超时时间配置格式错误: " + audioTimeOutStr);
                }
            }

            // 处理阿里云降级开关
            String downGradeAliYunStr = configs.get("defaultDownGradeAliYun");
            if (!TextUtils.isEmpty(downGradeAliYunStr)) {
                boolean newValue = "1".equals(downGradeAliYunStr) || "true".equalsIgnoreCase(downGradeAliYunStr);
                if (downGradeAliYun != newValue) {
                    downGradeAliYun = newValue;
                    speechConfigStore.saveDownGradeAliYun(downGradeAliYun);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 阿里云降级开关: " + downGradeAliYun);
                }
            }

            // host 地址
            String hostStr = configs.get("host");
            Logger5.info(TAG, "[UPDATE] hostStr: " + hostStr);
            if (!TextUtils.isEmpty(hostStr)) {
                // Exact string comparison with no trimming, so a value that differs only in case
                // or spacing is treated as a new host.
                if (!hostStr.equals(host)) {
                    host = hostStr;
                    speechConfigStore.saveHost(host);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] Host地址: " + host);
                }
            }

            // audio data 二进制传输开关
            String audioDataBinaryFormatStr = configs.get("audioDataBinaryFormat");
            if (!TextUtils.isEmpty(audioDataBinaryFormatStr)) {
                boolean newValue = "1".equals(audioDataBinaryFormatStr) || "true".equalsIgnoreCase(audioDataBinaryFormatStr);
                if (audioDataBinaryFormat != newValue) {
                    audioDataBinaryFormat = newValue;
                    speechConfigStore.saveAudioDataBinaryFormat(audioDataBinaryFormat);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 音频二进制传输开关: " + audioDataBinaryFormat);
                }
            }

            // 是否开启音量检测
            String openAudioSilenceStr = configs.get("openAudioSilence");
            if (!TextUtils.isEmpty(openAudioSilenceStr)) {
                boolean newValue = "1".equals(openAudioSilenceStr) || "true".equalsIgnoreCase(openAudioSilenceStr);
                if (openAudioSilence != newValue) {
                    openAudioSilence = newValue;
                    speechConfigStore.saveOpenAudioSilence(openAudioSilence);
                    configChanged = true;
                    Logger5.info(TAG, "[UPDATE] 音量检测开关: " + openAudioSilence);
                }
            }

            // The store is committed once for the whole batch, and listeners hear nothing unless
            // at least one field actually changed.
            if (configChanged) {
                speechConfigStore.commit();
                Logger5.info(TAG, "[SUCCESS] 所有语音配置更新完成" );
                notifyListeners();
            }

            
        } catch (Exception e) {
            Logger5.error(TAG, "[ERROR] 更新配置异常: " + e.getMessage());
        }
    }
    
    /**
     * 通知所有监听器配置变更
     */
    public final void notifyListeners() {
        // One snapshot is built and shared by all listeners, so each sees the same values even if
        // another update starts during delivery.
        SpeechConfig config = getConfigSnapshot();
        Logger5.info(TAG, "[NOTIFY] 通知配置变更给 " + listeners.size() + " 个监听器: " + config);
        
        for (ConfigChangeListener listener : listeners) {
            // Each callback is guarded separately, so one failing listener does not stop delivery
            // to the rest.
            try {
                listener.onConfigChanged(config);
            } catch (Exception e) {
                Logger5.error(TAG, "[ERROR] 通知配置变更异常: " + e.getMessage());
            }
        }
    }
    
    // === 监听器管理方法 ===
    
    /**
     * 添加配置变更监听器
     */
    public void addConfigChangeListener(ConfigChangeListener listener) {
        // Null is ignored. A listener added later receives only future changes, so it should read
        // getConfigSnapshot for the current values.
        if (listener != null) {
            listeners.add(listener);
            Logger5.info(TAG, "[LISTENER] 添加配置变更监听器: " + listener.getClass().getSimpleName());
        }
    }
    
    /**
     * 移除配置变更监听器
     */
    public void removeConfigChangeListener(ConfigChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            Logger5.info(TAG, "[LISTENER] 移除配置变更监听器: " + listener.getClass().getSimpleName());
        }
    }
    
    // === 配置获取方法 ===
    
    /**
     * 获取配置快照（用于监听器通知）
     */
    public SpeechConfig getConfigSnapshot() {
        // Each volatile field is read separately, so the snapshot is not taken atomically with
        // respect to a concurrent applyOrangeConfig.
        return new SpeechConfig(
            showSpeech,
            languageEnableList,
            webSocketPreConnect,
            appendAudioWavHeader,
            needLanguageList,
            audioTimeOut,
            downGradeAliYun,
            host,
            audioDataBinaryFormat,
            openAudioSilence
        );
    }
    
    /**
     * 获取语音超时时间（毫秒）
     */
    public long getAudioTimeOutMillis() {
        // The 1000L literal makes the multiplication long, so 120 gives 120000 and large second
        // counts cannot overflow int.
        return audioTimeOut * 1000L;
    }
    
    /**
     * 获取语音超时时间（秒）
     */
    public int getAudioTimeOut() {
        return audioTimeOut;
    }
    
    /**
     * 是否展示语音输入
     */
    public boolean isShowSpeech() {
        return showSpeech;
    }
    
    /**
     * 检查指定语言是否启用
     *
     * @param language 语言代码
     * @return 是否启用
     */
    public boolean isLanguageEnabled(String language) {
        // Exact, case-sensitive match: with the list [en, ja], "ja" is enabled and "JA" is not; a
        // null list means no language is enabled.
        return languageEnableList != null && languageEnableList.contains(language);
    }
    
    /**
     * 获取启用的语言列表
     *
     * @return 语言列表
     */
    public List<String> getLanguageEnableList() {
        // Returns the live list reference held by the switch, which a later remote update replaces
        // rather than modifies.
        return languageEnableList;
    }
    
    /**
     * 获取WebSocket预连接开关状态
     *
     * @return true-预连接开启，false-预连接关闭
     */
    public boolean isWebSocketPreConnect() {
        return webSocketPreConnect;
    }

    /**
     * 获取是否开启音频拼接wav头
     */

    public boolean isAppendAudioWavHeader() {return appendAudioWavHeader;}

    /**
     * 获取是否开启语言参数传递
     */

    public boolean isNeedLanguageList() {
        return needLanguageList;
    }

    /**
     * 获取是否开启阿里云降级
     */
    public boolean isDownGradeAliYun(){
        return downGradeAliYun;
    }

    /**
     *
     * host 地址
     */
    public String getHost(){
        return host;
    }

    public boolean isInitialized() {
        // Reports only that loadFromStorage finished; it says nothing about whether remote config
        // was applied.
        return initialized;
    }

    /**
     * 是否开启二进制音频数据传输
     */
    public boolean isAudioDataBinaryFormat() {
        // Read from the volatile field, so updates from the Orange callback thread are visible to
        // callers on other threads.
        return audioDataBinaryFormat;
    }

    /**
     * 是否开启音频音量检测
     */
    public boolean isOpenAudioSilence() {
        // Like the other getters, returns the stored or remotely applied value with no extra
        // processing.
        return openAudioSilence;
    }


}
