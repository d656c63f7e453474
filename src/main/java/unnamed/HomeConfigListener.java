/*
 * Forwards configuration updates for the home-switch namespace to its HomeSwitchConfig owner and
 * ignores updates for any other namespace.
 */
package unnamed;

import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

/**
 * 首页配置监听器
 */
public class HomeConfigListener implements OConfigListener {

    private final HomeSwitchConfig owner;

    HomeConfigListener(HomeSwitchConfig owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigUpdate(String namespace, Map<String, String> configMap) {
        if (TextUtils.equals(HomeSwitchConfig.CONFIG_KEY, namespace)) {
            // On the default executor queue, the full current config for the namespace is fetched
            // and passed to applyConfig together with the update map, which carries configVersion.
            TaskFactory.forJob(() -> {
                Map<String, String> config = OrangeConfig.getInstance().getConfigs(namespace);
                owner.applyConfig(config, configMap);
                return null;
            }).executeOn(ExecutorRegistry.getDefaultQueue());
        }
    }
}
