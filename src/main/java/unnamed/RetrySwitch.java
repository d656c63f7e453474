package unnamed;

import com.alibaba.openatm.util.ImAbUtils;

/**
 * Remote switch: whether a contact lookup that finished before its page had views is run again.
 * Off unless the config turns it on.
 */
public final class RetrySwitch {

    private RetrySwitch() {
    }

    public static boolean isEnabled() {
        return ImAbUtils.enableByOrangeConfigUnrelated("im_contact_lookup", "retry", false);
    }
}
