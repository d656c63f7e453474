package unnamed;

import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageListConfig;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;

import com.taobao.orange.OrangeConfig;

/**
 * Loads the server-rendered page list of the remote config ("ssr_page" / "page_index", a JSON list
 * of entries) into the page indexes.
 */
public class SSRPageInitializer {
    private static final SSRPageInitializer INSTANCE = new SSRPageInitializer();

    public static SSRPageInitializer getInstance() {
        return INSTANCE;
    }

    public void init() {
        String json = OrangeConfig.getInstance().getConfig("ssr_page", "page_index", null);
        PageIndexManager.getInstance().applyConfigs(BaseSSRPageListConfig.parse(json), SSRPageIndexType.orange, "orange");
    }
}
