/*
 * Serves the page index bundled in the app's assets as a synchronously loaded list config of api
 * index type. loadConfig restores the stored zip version and returns the asset text; onChanged
 * later compares the first parsed config against that version to choose its preload directory,
 * persists a newer version, and passes that single config to PageIndexManager.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageIndexConfig;
import android.alibaba.support.hybird.ssrpage.base.BaseSSRPageListConfig;
import android.alibaba.support.hybird.ssrpage.base.SSRPageIndexType;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 内置的API页面列表配置
 */
public class InternalBuildSSRPageListConfig extends BaseSSRPageListConfig {
    public static final String PREFS_NAME = "BuildInApiSSRPageConfig";
    public static final String ZIP_VERSION_KEY = "BuildInApiSSRPageConfig_ZIP_VERSION";
    public static final String TAG = "InternalBuildApiSSRPageConfig";

    public int zipVersion = 0;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    public static volatile InternalBuildSSRPageListConfig instance;

    public static InternalBuildSSRPageListConfig getInstance() {
        if (instance == null) {
            synchronized (SSRPageConfigLock.class) {
                if (instance == null) {
                    instance = new InternalBuildSSRPageListConfig();
                }
            }
        }
        return instance;
    }

    @Override
    public String getPageListConfigType() {
        return "internal-build";
    }

    @Override
    public SSRPageIndexType getSSRPageIndexType() {
        return SSRPageIndexType.api;
    }

    @Override
    public boolean isAsyncInit() {
        return false;
    }

    @Override
    public String loadConfig() {
        try {
            // A failure here is ignored and zipVersion keeps its current value, 0 on first use.
            zipVersion = PreferenceHelper.getIntFromFile(SourcingBase.getInstance().getApplicationContext().getApplicationContext(),
                    PREFS_NAME, ZIP_VERSION_KEY, 0);
        } catch (Exception e) {
        }

        StringBuilder sbBuilder = new StringBuilder();
        try {
            // Each line is re-joined with a newline, so non-empty output always ends with one; a
            // read error is logged and whatever was read so far is returned.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(SourcingBase.getInstance().getApplicationContext()
                    .getAssets().open("ssr_page/default/build_in_page_index.json")));
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sbBuilder.append(line).append("\n");
                }
            } finally {
                bufferedReader.close();
            }
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }

        return sbBuilder.toString();
    }

    @Override
    public void onChanged(List<BaseSSRPageIndexConfig> configList) {
        if (configList != null && !configList.isEmpty()) {
            BaseSSRPageIndexConfig apiSSRPageConfig = configList.get(0);
            // Only a strictly greater zip version counts as changed, e.g. stored 3 with incoming 3
            // keeps an empty preload directory while 4 selects "default"; in a debug runtime -1
            // always counts as changed.
            if (apiSSRPageConfig.zipVersion <= zipVersion && !(SourcingBase.getInstance().getRuntimeContext().isDebug() && apiSSRPageConfig.zipVersion == -1)) {
                SSRPageLogUtil.i(TAG, "zipVersion not changed");
                apiSSRPageConfig.preloadDir = "";
            } else {
                SSRPageLogUtil.i(TAG, "zipVersion changed");
                apiSSRPageConfig.preloadDir = "default";
                try {
                    // Persisted so the next loadConfig compares against this version; a write
                    // failure is ignored.
                    PreferenceHelper.putIntInFile(SourcingBase.getInstance().getApplicationContext().getApplicationContext(),
                            PREFS_NAME, ZIP_VERSION_KEY, apiSSRPageConfig.zipVersion);
                } catch (Exception e) {
                }
            }

            List<BaseSSRPageIndexConfig> baseSSRPageIndexConfigList = new ArrayList<>();
            baseSSRPageIndexConfigList.add(apiSSRPageConfig);
            PageIndexManager.getInstance().applyConfigs(baseSSRPageIndexConfigList, getSSRPageIndexType(), "build-in");
        }
    }
}
