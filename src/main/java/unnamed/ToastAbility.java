/*
 * Shows an Android toast from an action message. The content is required, and an optional duration
 * in milliseconds is mapped to either the short or the long toast length. Missing input yields an
 * error response with code 10005.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.Toast;

import com.taobao.android.abilitykit.AKIAbilityCallback;

public class ToastAbility extends AbilityBase {
    public static final String ABILITY_ID = "19624396198704";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_DURATION = "duration";
    /**
     * The threshold is exclusive: 2000 still gives a short toast, and 2001 gives a long one.
     */
    public static final int LONG_DURATION_MS = 2000;

    @Override
    public AbilityResult onExecuteWithData(ActionMessage msg, AbilityContext abilityContext, AKIAbilityCallback callback) {
        if (msg != null) {
            String content = msg.getString(KEY_CONTENT);
            // An empty or missing content fails with 10005 before the duration is read.
            if (TextUtils.isEmpty(content)) {
                AbilityError error = new AbilityError(10005, "toast ability miss message");
                return new AbilityResponse(error, false);
            }
            String durationStr = msg.getString(KEY_DURATION);
            // The short length stays in place for a missing or unparsable duration, and for any
            // value up to 2000, negatives included.
            int duration = Toast.LENGTH_SHORT;
            if(!TextUtils.isEmpty(durationStr)) {
                try {
                    int ms = Integer.parseInt(durationStr);
                    if(ms > LONG_DURATION_MS) {
                        duration = Toast.LENGTH_LONG;
                    }
                } catch (NumberFormatException e) {
                    // Invalid duration: keep the short toast.
                }
            }
            Toast.makeText(abilityContext.getContext(), content, duration).show();
            // After the toast is shown, success is returned as an empty JsonObjectHolder.
            return new JsonObjectHolder();
        } else {
            // A null message uses the same 10005 code as missing content, only with different
            // text.
            AbilityError error = new AbilityError(10005, "toast ability miss AKBaseAbilityData");
            return new AbilityResponse(error, false);
        }
    }
}
