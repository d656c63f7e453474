/*
 * Answers the form's two questions, whether a country's provinces and whether a province's cities
 * can be picked from a list. Each method fetches the list on a network task and reduces it to a
 * boolean for the viewer. Both share hasEntries, which turns a failed answer into an exception, so
 * the error branch reports false.
 */
package android.alibaba.member.address.presenter;

import android.alibaba.member.address.sdk.api.ShippingAddressApi;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import unnamed.ShippingAddressService;

/**
 * Looks the province and city lists up off the main thread. A list with entries makes the field
 * pick-only; no list, or a failed lookup, leaves it free text.
 */
public class CountrySelectPresenterImpl implements CountrySelectPresenter {

    private final ShippingAddressApi api = new ShippingAddressService();
    private final CountrySelectViewer viewer;

    public CountrySelectPresenterImpl(CountrySelectViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Throws for a missing or unsuccessful response. Otherwise it is true only when data.result is
     * a non-empty array, so no data object, no result, a result that is not an array, or an empty
     * array all give false.
     */
    static boolean hasEntries(MtopResponseWrapper response) throws MtopException {
        if (response == null || !response.isApiSuccess()) {
            throw new MtopException(response == null ? "no response" : response.getRetMsg());
        }
        org.json.JSONObject data = response.getDataJsonObject();
        org.json.JSONArray list = data == null ? null : data.optJSONArray("result");
        return list != null && list.length() > 0;
    }

    @Override
    public void getProvinceList(String countryCode) {
        TaskFactory.forJob(() -> hasEntries(api.getProvinceList(countryCode)))
                .success(viewer::changeProvinceCanSelect)
                .error(e -> viewer.changeProvinceCanSelect(false))
                .fireNetworkAsync();
    }

    @Override
    public void getCityList(String provinceId, boolean isLoadData) {
        TaskFactory.forJob(() -> hasEntries(api.getCityList(provinceId)))
                .success(canSelect -> viewer.changeCityCanSelect(canSelect, isLoadData))
                .error(e -> viewer.changeCityCanSelect(false, isLoadData))
                .fireNetworkAsync();
    }
}
