package android.alibaba.member.address.presenter;

import android.alibaba.member.sdk.pojo.ShippingAddressInfo;

import java.util.ArrayList;

/**
 * Loads and changes the member's consignee addresses for the address pages.
 */
public interface ShippingAddressPresenter {

    /** The page showing the addresses. */
    interface ShippingAddressViewer {
        void showAddresses(ArrayList<ShippingAddressInfo> addressArrayList);

        void onActionSuccess(ShippingAddressInfo addressInfo, String actionModel);

        void onActionError(int code, String errorMessage);
    }

    void listAddressInfo(String scene);

    void deleteAddressInfo(ShippingAddressInfo addressInfo);

    /** Creates the address (no snapshot id yet) or updates it. */
    void updateAddressInfo(ShippingAddressInfo addressInfo);

    void onDestroy();
}
