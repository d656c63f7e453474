/*
 * Decides for each url whether a page should fall back to its H5 form, using a url pattern
 * delivered through Orange config. initAsync schedules loadConfig on a background queue.
 * loadConfig registers for updates of the config group and applies the current values, and every
 * later update goes through applyConfig into updatePattern. updatePattern and shouldDowngrade
 * share urlPatternStr and urlPattern under the instance lock: an update stores the raw string and
 * drops the compiled form, and the next check compiles it again. A url is downgraded when its
 * downgrade query flag is set or when the whole url matches the pattern.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import android.nirvana.core.async.TaskFactory;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Decides whether an H5 url should be downgraded, driven by the Orange config.
 */
public class H5DowngradeConfig {

  public static final String TAG = "H5DowngradeControl";
  public static final String CONFIG_NAME = "h5_downgrade_config";
  public static final String KEY_URL_PATTERN = "downgradeUrlPattern";
  public static final String KEY_DOWNGRADE_QUERY = "_wx_downgrade";
  public static final String DOMAIN_REGEX = "^https?:\\/\\/(([^/\\?#]+\\.)*((www\\.market\\.example)([\\?|#|/].*(apps\\/shop\\/mobile-checkout\\/)(.*))))$";
  public String urlPatternStr = null;
  public Pattern urlPattern = null;
  /**
   * Created lazily by getInstance with double-checked locking on the class.
   */
  public static H5DowngradeConfig instance;

  public static H5DowngradeConfig getInstance() {
    if (instance == null) {
      synchronized (H5DowngradeConfig.class) {
        if (instance == null) {
          instance = new H5DowngradeConfig();
        }
      }
    }
    return instance;
  }

  /**
   * A group without the pattern key leaves the current pattern in place, while a present but empty
   * value clears it, so shouldDowngrade then only honours the query flag.
   */
  public final void applyConfig(Map<String, String> config) {
    if (config == null) {
      Logger5.info(TAG, "H5 Downgrade Config is null");
      return;
    }
    try {
      if (config.containsKey(KEY_URL_PATTERN)) {
        updatePattern(config.get(KEY_URL_PATTERN));
      }
    } catch (Exception e) {
      Logger5.error(TAG, e.toString());
    }
  }

  public void initAsync() {
    TaskFactory.forJob(() -> {
      loadConfig();
      return null;
    }).submitOn(ExecutorRegistry.getDefaultQueue());
  }

  /**
   * load config from orange service and listen for its updates
   */
  public final void loadConfig() {
    OConfigListener listener = new OConfigListener() {
      @Override
      public void onConfigUpdate(String group, Map<String, String> map) {
        if (TextUtils.equals(CONFIG_NAME, group)) {
          // Reads the group again from OrangeConfig rather than using the map passed in, so the
          // values applied are those Orange holds at that moment.
          applyConfig(OrangeConfig.getInstance().getConfigs(group));
        }
      }
    };
    OrangeConfig.getInstance().registerListener(new String[]{CONFIG_NAME}, listener, false);
    // Applies the values available now, while the listener registered above handles later updates.
    Map<String, String> config = OrangeConfig.getInstance().getConfigs(CONFIG_NAME);
    applyConfig(config);
  }

  /**
   * Check if the url should be downgraded to H5
   *
   * @param url the url to check
   * @return true if the query flag is set or the url matches the configured pattern
   */
  public boolean shouldDowngrade(String url) {
    if (TextUtils.isEmpty(url)) {
      return false;
    }
    try {
      Uri uri = Uri.parse(url);
      // Android treats the flag as true when it is present with any value other than "false" or
      // "0", so ?_wx_downgrade=1 returns true here before the pattern is consulted.
      if (uri.getBooleanQueryParameter(KEY_DOWNGRADE_QUERY, false)) {
        Logger5.info(TAG, "force downgrade by query parameter: " + KEY_DOWNGRADE_QUERY);
        return true;
      }
    } catch (Exception e) {
      Logger5.error(TAG, "parse url for downgrade query failed: " + e.getMessage());
    }

    Pattern pattern;
    // Compiles lazily under the same lock as updatePattern. If the string is invalid, urlPattern
    // stays null, so compiling is retried and logged on each call until a new string arrives.
    synchronized (this) {
      if (urlPattern == null) {
        try {
          if (!TextUtils.isEmpty(urlPatternStr)) {
            urlPattern = Pattern.compile(urlPatternStr, Pattern.CASE_INSENSITIVE);
            Logger5.info(TAG, "compile pattern downgradeDomainPattern rule, " + urlPatternStr);
          } else {
            Logger5.info(TAG, "mDomainPatternStr is empty");
          }
        } catch (PatternSyntaxException e) {
          Logger5.info(TAG, "PatternSyntaxException pattern:" + e.getMessage());
        }
      }
      // Copied to a local so that matching runs outside the lock.
      pattern = urlPattern;
    }

    try {
      if (pattern != null) {
        Matcher matcher = pattern.matcher(url);
        // matches() requires the whole url to fit the pattern, ignoring case, not just a substring
        // of it.
        return matcher.matches();
      }
    } catch (Exception e) {

    }

    return false;
  }

  /**
   * store the new pattern string and drop the compiled pattern
   *
   * @param patternStr the new pattern string, may be empty
   * @return always true
   */
  public final synchronized boolean updatePattern(String patternStr) {
    if (!TextUtils.isEmpty(patternStr)) {
      Logger5.info(TAG, "update downgradeUrlPatternStr from orange: " + patternStr);
    } else {
      Logger5.info(TAG, "clear downgradeUrlPatternStr from orange");
    }
    this.urlPatternStr = patternStr;
    // Dropping the compiled form makes the next shouldDowngrade compile the new string; this
    // method locks on the instance, the same lock used there.
    urlPattern = null;
    return true;
  }
}
