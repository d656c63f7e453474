/*
 * Removes one entry from the engine's cache, named by the message's key parameter. It reports
 * failure with error code 10010 when the key is empty or no engine is available.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.android.abilitykit.AKIAbilityCallback;

public class RemoveCacheAbility extends AbilityBase {
    public static final String serialVersionUID = "-7356852182257447732";
    public static final String KEY_NAME = "key";

    @Override
    public AbilityResult onExecuteWithData(ActionMessage message, AbilityContext context, AKIAbilityCallback abilityCallback) {
        String key = message.getString(KEY_NAME);
        // TextUtils.isEmpty treats both null and the empty string as missing, so either one ends
        // the call before the engine is touched.
        if (TextUtils.isEmpty(key)) {
            AbilityError error = new AbilityError(10010, "KEY 入参为空");
            return new AbilityResponse(error, false);
        }

        AbilityEngine abilityEngine = context.getEngine();
        if (abilityEngine == null) {
            AbilityError error = new AbilityError(10010, "引擎为空");
            return new AbilityResponse(error, false);
        }
        abilityEngine.getCache().remove(key);

        // The returned JsonObjectHolder is the success result.
        return new JsonObjectHolder();
    }
}
