/*
 * Checks a URL against a whitelist of substrings, but only while both the static enabled flag and
 * the runtime monkey flag are on. The whitelist is created with its defaults on first use, and
 * addHost appends to it.
 */
package unnamed;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.ArrayList;
import java.util.List;

public class MonkeyUrlFilter {
    public static List<String> whitelist;
    public static boolean enabled;

    public static void ensureDefaults() {
        // Defaults are installed only when the list is null, so entries added through addHost are
        // kept and never reset.
        if (whitelist == null) {
            whitelist = new ArrayList<>();
            whitelist.add("service.shop.example");
            whitelist.add("survey.shop.example");
            whitelist.add("ai.assistbot.shop.example");
            whitelist.add("market.m.mall.example/app/rax-app/shop-feedback");
            whitelist.add("shop-feedback");
        }
    }

    /**
     * Returns true as soon as any entry occurs anywhere in the URL. For example, any URL
     * containing shop-feedback matches, whatever its host. A null URL or a switched-off filter
     * gives false.
     */
    public static boolean isMonkeyHost(String url) {
        if (enabled && SourcingBase.getInstance().getRuntimeContext().isMonkeyEnable()) {
            if (url == null) {
                return false;
            }
            ensureDefaults();
            if (whitelist != null && whitelist.size() > 0) {
                for (String str : whitelist) {
                    if (url.contains(str)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static void addHost(String url) {
        ensureDefaults();
        whitelist.add(url);
    }

    public static void setEnabled(boolean enabled) {
        MonkeyUrlFilter.enabled = enabled;
    }
}
