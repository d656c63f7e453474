/*
 * Forwards pushes of the dinamic_preload_control config group to the PreloadControl given at
 * construction; pushes for any other group are dropped.
 */
package unnamed;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

public class ConfigUpdateListener implements OConfigListener {
    public final PreloadControl control;

    public ConfigUpdateListener(PreloadControl control) {
        this.control = control;
    }

    @Override
    public void onConfigUpdate(String group, Map<String, String> metas) {
        if (!TextUtils.equals("dinamic_preload_control", group)) {
            return;
        }
        // The group's full config map is fetched and applied on the default queue, not on the
        // thread that delivered the push.
        TaskFactory.forJob(()->{
            Map<String, String> configs = OrangeConfig.getInstance().getConfigs(group);
            PreloadControl.applyConfig(control, configs, metas);
            return null;
        }).executeOn(ExecutorRegistry.getDefaultQueue());
    }
}
