/*
 * Runs the form's three place searches as network tasks against the address service: fuzzy text,
 * one place's full address, and the regions of a post code. Each task reads the answer's
 * data.result through result, which throws on a missing or failed response, and parses it with
 * fastjson; the two list searches go through listOf. A failed list search is reported as an empty
 * list. A failed place lookup is reported as a null result paired with mainText, so the viewer is
 * called on both the success and the error path.
 */
package android.alibaba.member.address.presenter;

import android.alibaba.member.address.sdk.api.ShippingAddressApi;
import android.alibaba.member.address.sdk.pojo.AddressSearchActualResult;
import android.alibaba.member.address.sdk.pojo.AddressSearchResult;
import android.alibaba.member.address.sdk.pojo.RegionEntity;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.List;

import unnamed.ShippingAddressService;

/**
 * Runs the searches off the main thread; each answer's "result" goes to the viewer. A failed
 * search shows no results (an empty list); a picked place that cannot be resolved comes back as
 * null with the row's text.
 */
public class GoogleMapAddressPresenterImpl implements GoogleMapAddressPresenter {

    private final ShippingAddressApi api = new ShippingAddressService();
    private final GoogleAddressViewer viewer;

    public GoogleMapAddressPresenterImpl(GoogleAddressViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns data.result as text; an array or object prints as its JSON, so fastjson can parse it
     * again. No data object or no result gives null.
     */
    private static String result(MtopResponseWrapper response) throws MtopException {
        if (response == null || !response.isApiSuccess()) {
            throw new MtopException(response == null ? "no response" : response.getRetMsg());
        }
        org.json.JSONObject data = response.getDataJsonObject();
        Object result = data == null ? null : data.opt("result");
        return result == null ? null : result.toString();
    }

    /**
     * A null json, or a parse that yields null, becomes an empty list, so the viewer is handed a
     * list rather than null.
     */
    private static <T> ArrayList<T> listOf(String json, Class<T> type) {
        List<T> parsed = json == null ? null : JSON.parseArray(json, type);
        return parsed == null ? new ArrayList<>() : new ArrayList<>(parsed);
    }

    @Override
    public void queryFuzzyPlace(String country, String searchText, boolean strengthenIfHit, String locale, String addressPageId) {
        // strengthenIfHit goes to the API as the text "true" or "false". This is the API overload
        // that also takes the locale.
        TaskFactory.forJob(() -> listOf(result(api.queryFuzzyPlace(country, searchText, String.valueOf(strengthenIfHit), locale, addressPageId)), AddressSearchResult.class))
                .success(viewer::showSearchResults)
                .error(e -> viewer.showSearchResults(new ArrayList<>()))
                .fireNetworkAsync();
    }

    @Override
    public void queryActualPlace(String placeId, String mainText, String locale, String addressCountryCode, String addressPageId) {
        TaskFactory.forJob(() -> {
            String json = result(api.queryActualPlace(placeId, locale, addressCountryCode, addressPageId));
            return json == null ? null : JSON.parseObject(json, AddressSearchActualResult.class);
        }).success(place -> viewer.selectActualResult(place, mainText))
                .error(e -> viewer.selectActualResult(null, mainText))
                .fireNetworkAsync();
    }

    @Override
    public void getRegionByPostCode(String countryCode, String postCode, String locale, String addressPageId) {
        TaskFactory.forJob(() -> listOf(result(api.getRegionByPostCode(countryCode, postCode, locale, addressPageId)), RegionEntity.class))
                .success(viewer::showSearchRegionResults)
                .error(e -> viewer.showSearchRegionResults(new ArrayList<>()))
                .fireNetworkAsync();
    }
}
