// Stand-in for play-services-wallet (not served): com.google.android.gms.wallet.WalletConstants.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_SANDBOX = 0;
    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
