/*
 * Process-wide holder of five boolean inquiry switches and a config version, persisted in
 * ConfigStore and updated from the Orange namespace CONFIG_NAME. The constructor first loads
 * persisted values, then registers for namespace updates and applies any config already available,
 * so remote values override stored ones. applyConfig parses each key, persists only flags whose
 * value changed, commits once, and then hands registered listeners an immutable
 * InquiryConfigSnapshot. Flags are volatile so getters on any thread see the latest written value.
 */
package com.galnetra.android.input.config;

import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ConfigStore;
import unnamed.Logger5;

/**
 * Accio询盘配置管理
 */
public class AccioInquirySwitch {

  public static final String TAG = "AccioInquirySwitch";
  public static final String CONFIG_NAME = "accio_inquiry_config";

  // 配置版本
  public String configVersion;

  /**
   * These initial values are replaced by ConfigStore values in the constructor, before getInstance
   * returns the instance.
   */
  public volatile boolean allowAutoReply = true;      // 是否允许向卖家发起自动回复
  public volatile boolean allowGloSupplier = false;    // 是否允许全球卖家询盘
  public volatile boolean showFreeLimit = true;       // 是否展示免费区间询盘限制
  public volatile boolean allowImInquiry = true;      // 是否允许IM用户发起询盘
  public volatile boolean allow1688Inquiry = false;

  /**
   * Set at the end of loadLocalConfig, which the constructor runs, so the instance from
   * getInstance reports ready.
   */
  public volatile boolean ready = false;

  // 配置变更监听器
  public final Set<ConfigChangeListener> listeners = new CopyOnWriteArraySet<>();

  /**
   * 配置变更监听器
   */
  public interface ConfigChangeListener {
    void onConfigChanged(InquiryConfigSnapshot snapshot);
  }

  /**
   * 单例实例（静态内部类实现）
   */
  public static class InstanceHolder {
    /**
     * Created on the first access of InstanceHolder, that is the first getInstance call; JVM class
     * initialisation makes that creation happen once across threads.
     */
    public static final AccioInquirySwitch INSTANCE = new AccioInquirySwitch();

    public static AccioInquirySwitch getInstance() {
      return INSTANCE;
    }
  }

  /**
   * 获取单例实例
   */
  public static AccioInquirySwitch getInstance() {
    return InstanceHolder.getInstance();
  }

  public AccioInquirySwitch() {
    // Local values load first so that remote values applied next overwrite them and are compared
    // against the persisted state.
    loadLocalConfig();
    registerOrangeListener();
  }

  /**
   * 加载本地配置
   */
  public final void loadLocalConfig() {
    // 从 ConfigStore 读取配置
    ConfigStore store = ConfigStore.getInstance();

    configVersion = store.getConfigVersion();
    allowAutoReply = store.isAllowAutoReply();
    allowGloSupplier = store.isAllowGlobalSupplier();
    showFreeLimit = store.isShowFreeLimit();
    allowImInquiry = store.isAllowImInquiry();
    allow1688Inquiry = store.isAllow1688Inquiry();
    ready = true;
  }

  /**
   * 注册Orange配置监听器
   */
  public final void registerOrangeListener() {
    OConfigListener configListener = new OConfigListener() {
      @Override
      public void onConfigUpdate(String namespace, Map<String, String> configs) {
        // The callback ignores the passed map and fetches the namespace's configs again before
        // applying them.
        if (CONFIG_NAME.equals(namespace)) {
          applyConfig(OrangeConfig.getInstance().getConfigs(namespace));
        }
      }
    };

    // 注册监听
    OrangeConfig.getInstance().registerListener(new String[]{CONFIG_NAME}, configListener, true);

    // 主动获取一次配置
    Map<String, String> configs = OrangeConfig.getInstance().getConfigs(CONFIG_NAME);
    // Applies a config already present at startup; a null or empty result leaves the local values
    // in place.
    if (configs != null && !configs.isEmpty()) {
      applyConfig(configs);
    }

    Logger5.info(TAG, "[INIT] Orange配置监听器已注册");
  }

  /**
   * 应用配置
   */
  public final void applyConfig(Map<String, String> configs) {
    if (configs == null || configs.isEmpty()) {
      Logger5.warn(TAG, "[CONFIG] 配置为空，跳过更新");
      return;
    }

    Logger5.info(TAG, "[CONFIG] 处理Orange配置更新: " + configs);

    boolean hasChanges = false;

    // 1. 版本控制
    String newVersion = configs.get("configVersion");
    // The version is replaced only by a non-empty, different value; flag keys below are applied
    // whether or not it changed, and a version change alone does not set hasChanges, so it
    // notifies no listener.
    if (!TextUtils.isEmpty(newVersion) && !newVersion.equals(configVersion)) {
      Logger5.info(TAG, "[VERSION] 配置版本变更: " + configVersion + " -> " + newVersion);
      // 保存版本到 ConfigStore
      ConfigStore.getInstance().setConfigVersion(newVersion);
      this.configVersion = newVersion;
    }

    // 更新所有配置
    try {
      ConfigStore store = ConfigStore.getInstance();

      // 2. 总体开关
      String allowAutoReplyStr = configs.get("allowAutoReply");
      if (!TextUtils.isEmpty(allowAutoReplyStr)) {
        // Only "1" or "true" in any case enables; any other non-empty text such as "0", "false" or
        // "yes" disables, and a missing or empty key leaves the flag as it is. The four keys below
        // follow the same rule.
        boolean enabled = "1".equals(allowAutoReplyStr) || "true".equalsIgnoreCase(allowAutoReplyStr);
        // Only a differing value is stored and counted as a change, so reapplying the same config
        // commits and notifies nothing.
        if (this.allowAutoReply != enabled) {
          this.allowAutoReply = enabled;
          store.setAllowAutoReply(allowAutoReply);
          hasChanges = true;
          Logger5.info(TAG, "[UPDATE] 自动回复开关: " + this.allowAutoReply);
        }
      }

      // 3. 全球卖家询盘开关
      String aliCdnSupplierEnabledStr = configs.get("allowGlobalSupplier");
      if (!TextUtils.isEmpty(aliCdnSupplierEnabledStr)) {
        boolean enabled = "1".equals(aliCdnSupplierEnabledStr) || "true".equalsIgnoreCase(aliCdnSupplierEnabledStr);
        if (this.allowGloSupplier != enabled) {
          this.allowGloSupplier = enabled;
          store.setAllowGlobalSupplier(allowGloSupplier);
          hasChanges = true;
          Logger5.info(TAG, "[UPDATE] 全球供应商开关: " + this.allowGloSupplier);
        }
      }

      // 4. 免费区间询盘
      String freeLimitEnabledStr = configs.get("showFreeLimit");
      if (!TextUtils.isEmpty(freeLimitEnabledStr)) {
        boolean enabled = "1".equals(freeLimitEnabledStr) || "true".equalsIgnoreCase(freeLimitEnabledStr);
        if (this.showFreeLimit != enabled) {
          this.showFreeLimit = enabled;
          store.setShowFreeLimit(showFreeLimit);
          hasChanges = true;
          Logger5.info(TAG, "[UPDATE] 显示免费额度限制开关: " + this.showFreeLimit);
        }
      }

      // 5. IM询盘开关
      String imInquiryEnabledStr = configs.get("allowImInquiry");
      if (!TextUtils.isEmpty(imInquiryEnabledStr)) {
        boolean enabled = "1".equals(imInquiryEnabledStr) || "true".equalsIgnoreCase(imInquiryEnabledStr);
        if (this.allowImInquiry != enabled) {
          this.allowImInquiry = enabled;
          store.setAllowImInquiry(allowImInquiry);
          hasChanges = true;
          Logger5.info(TAG, "[UPDATE] IM询盘开关: " + this.allowImInquiry);
        }
      }

      // 6. 1688询盘开关
      String inquiry1688EnabledStr = configs.get("allow1688Inquiry");
      if (!TextUtils.isEmpty(inquiry1688EnabledStr)) {
        boolean enabled = "1".equals(inquiry1688EnabledStr) || "true".equalsIgnoreCase(inquiry1688EnabledStr);
        if (this.allow1688Inquiry != enabled) {
          this.allow1688Inquiry = enabled;
          store.setAllow1688Inquiry(allow1688Inquiry);
          hasChanges = true;
          Logger5.info(TAG, "[UPDATE] 1688询盘开关: " + this.allow1688Inquiry);
        }
      }

      // 7. 统一批量提交和通知
      if (hasChanges) {
        // One commit after all setters writes the changed flags together; listeners hear nothing
        // unless some flag changed.
        store.commit(); // 批量提交所有修改
        Logger5.info(TAG, "[SUCCESS] 所有询盘配置更新完成");

        // 通知变更
        notifyListeners();
      }

    } catch (Exception e) {
      // An exception stops the remaining keys from being processed and is only logged, not
      // rethrown.
      Logger5.error(TAG, "[ERROR] 更新配置异常: " + e.getMessage());
    }
  }

  /**
   * 是否准备就绪
   */
  public boolean isReady() {
    return ready;
  }

  /**
   * 是否允许向卖家发起自动回复
   */
  public boolean isAutoReplyEnabled() {
    return allowAutoReply;
  }

  /**
   * 是否允许全球卖家询盘
   */
  public boolean isGlobalSupplierEnabled() {
    return allowGloSupplier;
  }

  /**
   * 是否允许IM用户发起询盘
   */
  public boolean isImInquiryEnabled() {
    return allowImInquiry;
  }

  /**
   * 是否允许发起询盘（综合判断）
   */
  public boolean canInquire() {
    // True only when both auto-reply and IM inquiry are on; the other three flags do not affect
    // it.
    return allowAutoReply && allowImInquiry;
  }

  /**
   * 是否展示免费区间询盘限制
   */
  public boolean isShowFreeLimitEnabled() {
    return showFreeLimit;
  }

  /**
   * 是否允许1688询盘
   */
  public boolean is1688InquiryEnabled() {
    return allow1688Inquiry;
  }

  /**
   * 添加配置变更监听器
   */
  public void addConfigChangeListener(ConfigChangeListener listener) {
    if (listener != null) {
      // The set ignores a listener already added, and iteration in notifyListeners works on a
      // copy, so listeners may add or remove themselves while being notified.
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

  /**
   * 通知所有监听器配置变更
   */
  public final void notifyListeners() {
    // Built once before the loop, so every listener receives the same values.
    InquiryConfigSnapshot snapshot = snapshot();
    Logger5.info(TAG, "[NOTIFY] 通知配置变更给 " + listeners.size() + " 个监听器: " + snapshot);

    for (ConfigChangeListener listener : listeners) {
      // Each call is wrapped, so a throwing listener does not stop the rest from being notified.
      try {
        listener.onConfigChanged(snapshot);
      } catch (Exception e) {
        Logger5.error(TAG, "[ERROR] 通知配置变更异常: " + e.getMessage());
      }
    }
  }

  /**
   * 获取配置快照
   */
  public InquiryConfigSnapshot snapshot() {
    // All five flags are captured.
    return new InquiryConfigSnapshot(allowAutoReply,
        allowGloSupplier,
        showFreeLimit,
        allowImInquiry,
        allow1688Inquiry);
  }

  /**
   * 配置快照类
   */
  public static class InquiryConfigSnapshot {
    /**
     * Final fields keep a snapshot unchanged once it has been handed to listeners.
     */
    public final boolean autoReplyEnabled;
    public final boolean globalSupplierEnabled;
    public final boolean showFreeLimitEnabled;
    public final boolean imInquiryEnabled;
    public final boolean inquiry1688Enabled;

    public InquiryConfigSnapshot(boolean autoReplyEnabled, boolean globalSupplierEnabled, boolean showFreeLimitEnabled,
        boolean imInquiryEnabled, boolean inquiry1688Enabled) {
      this.autoReplyEnabled = autoReplyEnabled;
      this.globalSupplierEnabled = globalSupplierEnabled;
      this.showFreeLimitEnabled = showFreeLimitEnabled;
      this.imInquiryEnabled = imInquiryEnabled;
      this.inquiry1688Enabled = inquiry1688Enabled;
    }

    @Override
    public String toString() {
      return "AccioInquiryConfig{" +
          "allowAutoReply=" + autoReplyEnabled +
          ", allowGlobalSupplier=" + globalSupplierEnabled +
          ", showFreeLimit=" + showFreeLimitEnabled +
          '}';
    }
  }
}
