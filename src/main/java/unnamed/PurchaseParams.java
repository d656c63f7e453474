/*
 * An empty parameter object with no fields, made through a builder whose build method returns a
 * new instance on each call.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.android.billingclient.api.zzi;

@zzi
public final class PurchaseParams {

    public PurchaseParams() {}

    @zzi
    public static final class Builder {

        public Builder() {}

        @NonNull
        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }

    @NonNull
    public static PurchaseParams.Builder newBuilder() {
        return new PurchaseParams.Builder();
    }


}
