package unnamed;

import com.taobao.orange.OrangeConfig;

/**
 * Remote switches of the common bridge ("hybrid_strategy" config): whether pages may fetch data
 * through the bridge, and whether videos play by themselves. Both are on unless switched off.
 */
public class HybridStrategy {
    public static boolean isFetchDataEnabled() {
        return !"false".equalsIgnoreCase(OrangeConfig.getInstance().getConfig("hybrid_strategy", "fetch_data_enabled", "true"));
    }

    public static boolean isAutoPlayEnabled() {
        return !"false".equalsIgnoreCase(OrangeConfig.getInstance().getConfig("hybrid_strategy", "auto_play_enabled", "true"));
    }
}
