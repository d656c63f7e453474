/*
 * Key store protection parameter that carries the PIN policy and touch policy to apply to a PIV
 * key, adding no behaviour beyond holding these two values.
 */
package unnamed;

import com.yubico.yubikit.piv.PinPolicy;
import com.yubico.yubikit.piv.TouchPolicy;

import java.security.KeyStore;

public class PivProtectionParameter implements KeyStore.ProtectionParameter {
    public final PinPolicy pinPolicy;
    public final TouchPolicy touchPolicy;

    public PivProtectionParameter(PinPolicy pinPolicy, TouchPolicy touchPolicy) {
        this.pinPolicy = pinPolicy;
        this.touchPolicy = touchPolicy;
    }
}
