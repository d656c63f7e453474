package android.alibaba.support.hybird.ssrpage.base;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import unnamed.ExecutorRegistry;

import android.nirvana.core.async.TaskFactory;

/**
 * A source of server-rendered page entries: init loads its JSON list (loadConfig) and hands the
 * entries to onChanged, on a worker when isAsyncInit says so.
 */
public abstract class BaseSSRPageListConfig {

    public abstract String getPageListConfigType();

    public abstract SSRPageIndexType getSSRPageIndexType();

    public boolean isAsyncInit() {
        return true;
    }

    public abstract String loadConfig();

    public abstract void onChanged(List<BaseSSRPageIndexConfig> configList);

    public void init() {
        if (isAsyncInit()) {
            TaskFactory.forJob(() -> {
                apply();
                return null;
            }).execute(ExecutorRegistry.getDefaultQueue());
        } else {
            apply();
        }
    }

    private void apply() {
        onChanged(parse(loadConfig()));
    }

    /** The entries of a JSON list; empty for no or unreadable text. */
    public static List<BaseSSRPageIndexConfig> parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<BaseSSRPageIndexConfig> list = JSON.parseArray(json, BaseSSRPageIndexConfig.class);
            return list == null ? Collections.emptyList() : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
