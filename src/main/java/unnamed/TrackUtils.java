/*
 * Builds tracking identifiers from a TrackPageInfo: a page key such as Page_{name} or page_{name},
 * and SPM strings shaped a271p.{pageKey}.{spmc}.{spmd}. Every builder calls getPageKey, which
 * keeps the last page object and its key in two static fields so repeat calls for the same object
 * skip rebuilding. Each builder catches errors, logs the message and returns an empty string.
 */
package unnamed;

import android.alibaba.track.base.model.TrackConfig;
import android.alibaba.track.base.model.TrackPageInfo;
import android.text.TextUtils;

import com.alibaba.intl.android.network.util.LogUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/**
 * 数据埋点工具类
 */
public class TrackUtils {

  public static final String PAGE_PREFIX_UPPER = "Page_";
  public static final String PAGE_PREFIX_LOWER = "page_";

  public static final String ZERO = "0";
  public static final String NIL = "nil";

  /**
   * SPM 编码 - 只针对页面
   */
  public static final String SPM_FORMAT_PAGE = "a271p.{0}." + ZERO + "." + ZERO;
  /**
   * SPM 编码 - 完整版
   */
  public static final String SPM_FORMAT_FULL = "a271p.{0}.{1}.{2}";

  public static final String TAG = "TrackUtils";

  /**
   * 为了性能优化，存储最后一次页面的详细页面信息
   */
  public static TrackPageInfo lastPageInfo;

  /**
   * 为了性能优化，存储最后一次页面名称（根据 {@link #isLegacyVersion(TrackPageInfo)} 来判断）
   */
  public static String lastPageName;


  /**
   * 拼接页面唯一标记与 item
   *
   * @param item 追加的内容
   * @return "{pageKey}_{item}"
   */
  public static String buildPrefixedKey(String item, TrackPageInfo pageInfo) {
    try {
      // A null page or empty page name gives an empty prefix, so the result is then "_" followed
      // by the item.
      String prefix = getPageKey(pageInfo);
      String key = prefix + "_" + item;
      return key;
    } catch (Exception ex) {
      LogUtil.e(TAG, ex.getMessage());
      return "";
    }
  }


  /**
   * 构造SPM埋点标记点
   * <p>
   * 规则:a271p.{page.key}.{spmc}.{spmd}
   *
   * @param options spmc / spmd 埋点位置的值。
   * @return SPM标记点。例如：a271p.{PageName}.{spmc}.{spmd}
   */
  public static String buildSpm(TrackConfig options, TrackPageInfo pageInfo) {
    return buildSpmWithOption(options, pageInfo, false);
  }

  /**
   * 构造SPM埋点标记点
   * <p>
   * 规则:a271p.{page.key}.{spmc}.{spmd}
   *
   * @param options       spmc / spmd 埋点位置的值。
   * @param preferredUseD {@code true} 时若 spmd 非空则直接返回 spmd
   * @return SPM标记点。例如：a271p.{PageName}.{spmc}.{spmd}
   */
  public static String buildSpmWithOption(TrackConfig options, TrackPageInfo pageInfo, boolean preferredUseD) {
    try {
      Map<String, String> value = options.getValues();
      String spmd = value.get("spmd");

      //判断是否优先使用 d
      if (preferredUseD && !TextUtils.isEmpty(spmd)) {
        return spmd;
      }

      String spmc = value.get("spmc");
      if (TextUtils.isEmpty(spmc)) {
        spmc = "0";
      }
      // Empty, "-", "_" and "0" all become nil, so the last segment is never blank or a bare
      // placeholder.
      if (TextUtils.isEmpty(spmd)
          || "-".equals(spmd)
          || "_".equals(spmd)
          || TextUtils.equals("0", spmd)) {
        spmd = NIL;
      }
      // Example: name Home, version 2, smart append off, spmc empty, spmd "-" gives
      // a271p.Page_Home.0.nil; with smart append on, the key is page_Home and the whole string is
      // lowercased to a271p.page_home.0.nil.
      String spm = MessageFormat.format(SPM_FORMAT_FULL, getPageKey(pageInfo), spmc, spmd);
      if (pageInfo.isOpenSmartAppend()) {
        return spm.toLowerCase(Locale.ENGLISH);
      } else {
        return spm;
      }
    } catch (Throwable ex) {
      LogUtil.e(TAG, ex.getMessage());
      return "";
    }
  }

  /**
   * 构建页面 SPM
   *
   * @param pageInfo 页面信息
   * @return 页面 SPM，eg: a271p.{PageName}.0.0
   */
  public static String buildPageSpm(TrackPageInfo pageInfo) {
    if (pageInfo == null || TextUtils.isEmpty(pageInfo.getPageName())) {
      return "";
    }

    try {
      String prefix = getPageKey(pageInfo);
      if (!TextUtils.isEmpty(prefix) && pageInfo.isOpenSmartAppend()) {
        // Only the key is lowercased here; the fixed page format around it has no upper-case
        // letters.
        prefix = prefix.toLowerCase(Locale.ENGLISH);
      }
      String result = MessageFormat.format(SPM_FORMAT_PAGE, prefix);
      return result;
    } catch (Exception ex) {
      LogUtil.e(TAG, ex.getMessage());
      return "";
    }
  }

  /**
   * 获取页面唯一标记
   * <p>
   * - 旧版本(version 为 1)：Page_{PageName}
   * - 新版本：Page_{PageName}
   * 或  page_{PageName}(TrackPageInfo#isOpenSmartAppend 为 true 时)
   */
  public static String getPageKey(TrackPageInfo pageInfo) {
    if (pageInfo == null || TextUtils.isEmpty(pageInfo.getPageName())) {
      return "";
    }

    // 利用缓存
    if (lastPageInfo == pageInfo && lastPageName != null) {
      return lastPageName;
    }

    try {
      String result;
      if (isLegacyVersion(pageInfo)) {
        result = PAGE_PREFIX_UPPER + pageInfo.getPageName();
      } else if (pageInfo.isOpenSmartAppend()) {
        result = pageInfo.getPageName();
        // 看下是否已经以 page_ 开头（忽略大小写），没有则添加
        if (!TextUtils.isEmpty(result)
            && !result.toLowerCase(Locale.ENGLISH).startsWith(PAGE_PREFIX_LOWER)) {
          result = PAGE_PREFIX_LOWER + result;
        }
      } else {
        result = PAGE_PREFIX_UPPER + pageInfo.getPageName();
      }

      // 缓存当前页面
      lastPageInfo = pageInfo;
      lastPageName = result;

      return result;
    } catch (Exception ex) {
      LogUtil.e(TAG, ex.getMessage());
      return "";
    }
  }

  /**
   * 是否是旧版本（页面信息为空或 version 为 1）
   */
  public static boolean isLegacyVersion(TrackPageInfo pageInfo) {
    return pageInfo == null || pageInfo.getVersion() == 1;
  }

}
