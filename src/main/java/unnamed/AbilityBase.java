package unnamed;

import com.taobao.android.abilitykit.AKIAbilityCallback;

/**
 * One ability: runs a message in a context and answers a result (later results go to the callback).
 */
public abstract class AbilityBase {
    public abstract AbilityResult onExecuteWithData(ActionMessage message, AbilityContext context,
                                                    AKIAbilityCallback callback);
}
