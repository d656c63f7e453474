/*
 * Abstract command that runs against a YubiKeyDevice with extras and a CommandState, passing its
 * outcome to the callback as a pair of an integer code and an Intent.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.application.CommandState;
import com.yubico.yubikit.core.util.Callback;

public abstract class YubiKeyCommand {
    public static final int REQUEST_CODE = 101;
    /**
     * Pairs the value 101, equal to REQUEST_CODE, with an empty Intent.
     */
    public static final Pair<Integer, Intent> DEFAULT_RESULT = new Pair<>(101, new Intent());

    public abstract void run(YubiKeyDevice device, Bundle extras, CommandState context,
                             Callback<Pair<Integer, Intent>> callback);
}
