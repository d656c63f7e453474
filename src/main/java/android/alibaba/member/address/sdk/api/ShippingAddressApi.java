/*
 * Declares the address service's calls. Each one returns the raw MTOP response wrapper and may
 * throw MtopException, leaving the success check and the parsing of data to the caller, as the
 * presenters do.
 */
package android.alibaba.member.address.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The consignee address service: addresses, regions, zip codes, map places and the address form.
 */
public interface ShippingAddressApi {
    /**
     * contactAddress is the whole address as JSON text; the presenters pass fastjson's
     * serialisation of ShippingAddressInfo.
     */
    MtopResponseWrapper addShippingAddress(String contactAddress) throws MtopException;
    /**
     * id is the address snapshot id.
     */
    MtopResponseWrapper deleteShippingAddress(String id) throws MtopException;
    MtopResponseWrapper getCityList(String provinceId) throws MtopException;
    MtopResponseWrapper getProvinceList(String iso) throws MtopException;
    MtopResponseWrapper getRegionByPostCode(String countryCode, String postCode, String locale, String addressPageId) throws MtopException;
    MtopResponseWrapper listShippingAddress(String type, String role, String locale, String scene) throws MtopException;
    MtopResponseWrapper queryActualPlace(String placeId, String locale, String addressCountryCode, String addressPageId) throws MtopException;
    MtopResponseWrapper queryAddressLocalizationFormConfig(String role, String deviceType, String scene, String destCountryCode) throws MtopException;
    /**
     * The two queryFuzzyPlace overloads differ only in the locale argument, and in both
     * strengthenIfHit is text rather than a boolean.
     */
    MtopResponseWrapper queryFuzzyPlace(String country, String searchText, String strengthenIfHit, String addressPageId) throws MtopException;
    MtopResponseWrapper queryPostCodesByDivisionId(String divisionId, String addressPageId) throws MtopException;
    MtopResponseWrapper queryTagList(String type) throws MtopException;
    MtopResponseWrapper updateShippingAddress(String contactAddress) throws MtopException;
    MtopResponseWrapper queryFuzzyPlace(String country, String searchText, String strengthenIfHit, String locale, String addressPageId) throws MtopException;
}
