/*
 * Implements ShippingAddressApi by turning each call into one Mtop request: it builds a wrapper
 * from an API name, version and HTTP method, adds the caller's arguments as named parameters, sets
 * flags, and hands it to executeMtopRequest from BaseApiWorker, whose MtopResponseWrapper is
 * returned as is. The class declares no fields, and each method declares MtopException for
 * failures. Every request turns appendDefaultParams off, and all but two set the login flag.
 */
package unnamed;

import android.alibaba.member.address.sdk.api.ShippingAddressApi;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class ShippingAddressService extends BaseApiWorker implements ShippingAddressApi {
    /**
     * Takes no arguments and sets nothing; each request is configured inside its own method.
     */
    public ShippingAddressService() {
    }


    /**
     * Sends the whole address as one contactAddress string parameter over POST; the string goes
     * out exactly as the caller passes it.
     */
    @Override
    public MtopResponseWrapper addShippingAddress(String contactAddress) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.consignee.address.create", "1.0", "POST");
        requestWrapper.addRequestParameters("contactAddress", contactAddress);
        // The login flag is set before execution so it is in place when the worker sends the
        // request.
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        // Asks executeMtopRequest to map the response to MtopResponseWrapper, the type every
        // method here returns.
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Deletes by address id; like the other write calls it uses POST and sets the login flag.
     */
    @Override
    public MtopResponseWrapper deleteShippingAddress(String id) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.consignee.address.delete", "1.0", "POST");
        requestWrapper.addRequestParameters("id", id);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Read lookups such as this one use GET and pass their single key as provinceId.
     */
    @Override
    public MtopResponseWrapper getCityList(String provinceId) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.city.query", "1.0", "GET");
        requestWrapper.addRequestParameters("provinceId", provinceId);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Province lookup keyed by the iso argument, sent unchanged as a GET parameter.
     */
    @Override
    public MtopResponseWrapper getProvinceList(String iso) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.province.query", "1.0", "GET");
        requestWrapper.addRequestParameters("iso", iso);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Although it only looks up divisions for a post code, this request is sent as POST, with four
     * named parameters.
     */
    @Override
    public MtopResponseWrapper getRegionByPostCode(String countryCode, String postCode, String locale,
                                                    String addressPageId) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.zip.queryDivisionsByPostCode", "1.0", "POST");
        requestWrapper.addRequestParameters("countryCode", countryCode);
        requestWrapper.addRequestParameters("postCode", postCode);
        requestWrapper.addRequestParameters("locale", locale);
        requestWrapper.addRequestParameters("addressPageId", addressPageId);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Lists addresses using four filter parameters passed through unchanged; the returned
     * MtopResponseWrapper is left for the caller to interpret.
     */
    @Override
    public MtopResponseWrapper listShippingAddress(String type, String role, String locale,
                                                    String scene) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.consignee.address.list.query", "1.0", "GET");
        requestWrapper.addRequestParameters("type", type);
        requestWrapper.addRequestParameters("role", role);
        requestWrapper.addRequestParameters("locale", locale);
        requestWrapper.addRequestParameters("scene", scene);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Sends one placeId, a locale, a country code and addressPageId as POST parameters;
     * addressPageId also appears in the post-code, region and fuzzy-place calls.
     */
    @Override
    public MtopResponseWrapper queryActualPlace(String placeId, String locale, String addressCountryCode,
                                                 String addressPageId) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.google.map.place.actual.query", "1.0", "POST");
        requestWrapper.addRequestParameters("placeId", placeId);
        requestWrapper.addRequestParameters("locale", locale);
        requestWrapper.addRequestParameters("addressCountryCode", addressCountryCode);
        requestWrapper.addRequestParameters("addressPageId", addressPageId);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Unlike most methods here, this one never calls setNeedLogin(true), so it goes out with the
     * wrapper's default login setting.
     */
    @Override
    public MtopResponseWrapper queryAddressLocalizationFormConfig(String role, String deviceType, String scene,
                                                                   String destCountryCode) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.queryAddressLocalizationFormConfig", "1.0", "POST");
        requestWrapper.addRequestParameters("role", role);
        requestWrapper.addRequestParameters("deviceType", deviceType);
        requestWrapper.addRequestParameters("scene", scene);
        requestWrapper.addRequestParameters("destCountryCode", destCountryCode);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Four-argument overload: same API name and parameters as the five-argument version below,
     * except that no locale parameter is added.
     */
    @Override
    public MtopResponseWrapper queryFuzzyPlace(String country, String searchText, String strengthenIfHit,
                                                String addressPageId) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.google.map.place.fuzzy.query", "1.0", "POST");
        requestWrapper.addRequestParameters("country", country);
        requestWrapper.addRequestParameters("searchText", searchText);
        requestWrapper.addRequestParameters("strengthenIfHit", strengthenIfHit);
        requestWrapper.addRequestParameters("addressPageId", addressPageId);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Like the form-config query, this GET request leaves the login flag at the wrapper's default.
     */
    @Override
    public MtopResponseWrapper queryPostCodesByDivisionId(String divisionId, String addressPageId)
            throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.zip.query", "1.0", "GET");
        requestWrapper.addRequestParameters("divisionId", divisionId);
        requestWrapper.addRequestParameters("addressPageId", addressPageId);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Fetches tags for one type string over GET, with the login flag set.
     */
    @Override
    public MtopResponseWrapper queryTagList(String type) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.consignee.tags.query", "1.0", "GET");
        requestWrapper.addRequestParameters("type", type);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Same shape as addShippingAddress, sending the full contactAddress string over POST, but
     * under the update API name.
     */
    @Override
    public MtopResponseWrapper updateShippingAddress(String contactAddress) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.consignee.address.update", "1.0", "POST");
        requestWrapper.addRequestParameters("contactAddress", contactAddress);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }

    /**
     * Five-argument overload that adds locale; parameters go in the same order as the
     * four-argument version, with locale inserted before addressPageId.
     */
    @Override
    public MtopResponseWrapper queryFuzzyPlace(String country, String searchText, String strengthenIfHit,
                                                String locale, String addressPageId) throws MtopException {
        MtopRequestWrapper requestWrapper =
            MtopRequestWrapper.build("mtop.intl.alibaba.address.google.map.place.fuzzy.query", "1.0", "POST");
        requestWrapper.addRequestParameters("country", country);
        requestWrapper.addRequestParameters("searchText", searchText);
        requestWrapper.addRequestParameters("strengthenIfHit", strengthenIfHit);
        requestWrapper.addRequestParameters("locale", locale);
        requestWrapper.addRequestParameters("addressPageId", addressPageId);
        requestWrapper.setNeedLogin(true);
        requestWrapper.appendDefaultParams = false;
        return executeMtopRequest(requestWrapper, MtopResponseWrapper.class);
    }
}
