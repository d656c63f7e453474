package unnamed;

import android.alibaba.support.transform.base.BaseUrlTableTransform;

import com.taobao.orange.OrangeConfig;

/**
 * The web container's URL table transform (added to the URL transform chain by the hybrid start-up
 * task): web addresses that have a native page become its route, by the rules of the remote
 * "url_transform" config's "hybrid_url_table" (same rule format as the other table transforms).
 */
public class HybridUrlTransform extends BaseUrlTableTransform {
    private static final HybridUrlTransform INSTANCE = new HybridUrlTransform();

    public static HybridUrlTransform getInstance() {
        return INSTANCE;
    }

    @Override
    protected String loadTable() {
        return OrangeConfig.getInstance().getConfig("url_transform", "hybrid_url_table", null);
    }
}
