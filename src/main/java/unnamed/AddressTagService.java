package unnamed;

import android.alibaba.member.address.presenter.ShippingAddressPresenterImpl;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;

import java.util.List;

/** The member's shipping addresses for the account facade (the list API, as the address list page asks it). */
public final class AddressTagService {

    private static final AddressTagService INSTANCE = new AddressTagService();

    public static AddressTagService getInstance() {
        return INSTANCE;
    }

    public List<ShippingAddressInfo> getShippingAddresses(String scene) throws Exception {
        return ShippingAddressPresenterImpl.loadAddresses(new ShippingAddressService(), scene);
    }
}
