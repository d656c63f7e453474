/*
 * Parameters for generating a PIV key: the target slot, key type, PIN and touch policies, and an
 * optional PIN. Null policies become DEFAULT, and the PIN is copied so the caller can wipe its own
 * array independently. destroy overwrites the copy with zero chars and sets the flag that
 * isDestroyed reports. pin stays the same array afterwards, now all zeros.
 */
package unnamed;

import com.yubico.yubikit.piv.KeyType;
import com.yubico.yubikit.piv.PinPolicy;
import com.yubico.yubikit.piv.Slot;
import com.yubico.yubikit.piv.TouchPolicy;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.security.auth.Destroyable;

public class PivKeyGenSpec implements AlgorithmParameterSpec, Destroyable {

    // Slot for which the key will be generated
    public final Slot slot;
    public final KeyType keyType;

    // Arguments
    public final PinPolicy pinPolicy;
    public final TouchPolicy touchPolicy;
    @Nullable
    public final char[] pin;

    public boolean destroyed = false;

    public PivKeyGenSpec(Slot slot, KeyType keyType, @Nullable PinPolicy pinPolicy, @Nullable TouchPolicy touchPolicy, @Nullable char[] pin) {
        this.slot = slot;
        this.keyType = keyType;

        this.pinPolicy = pinPolicy == null ? PinPolicy.DEFAULT : pinPolicy;
        this.touchPolicy = touchPolicy == null ? TouchPolicy.DEFAULT : touchPolicy;
        this.pin = pin != null ? Arrays.copyOf(pin, pin.length) : null;
    }

    @Override
    public void destroy() {
        if (pin != null) {
            Arrays.fill(pin, (char) 0x00);
        }
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
