/*
 * Preloads the address list for the page whose url it is handed. The url's tradeScene query
 * parameter picks the scene, and the load runs the same request as
 * ShippingAddressPresenterImpl.listAddressInfo through its static loadAddresses.
 */
package android.alibaba.member.address.parallel;

import android.alibaba.member.address.presenter.ShippingAddressPresenterImpl;
import android.alibaba.member.sdk.pojo.ShippingAddressInfo;
import android.net.Uri;
import android.nirvana.ext.parallels.BaseParallelBefore;

import java.util.ArrayList;

import unnamed.ShippingAddressService;

/**
 * Starts loading the address list while the address list page opens.
 */
public class ListShippingAddressParallel extends BaseParallelBefore<ArrayList<ShippingAddressInfo>> {

    @Override
    public String getId() {
        return "ListShippingAddressParallel";
    }

    @Override
    public ArrayList<ShippingAddressInfo> getDataSync(String url) throws Exception {
        // A null url gives a null scene rather than a failure.
        Uri uri = url == null ? null : Uri.parse(url);
        String scene = uri == null ? null : uri.getQueryParameter("tradeScene");
        return ShippingAddressPresenterImpl.loadAddresses(new ShippingAddressService(), scene);
    }
}
