package android.alibaba.support.base.service.api;

import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Gateway calls that resolve the user's country: from a position, or from the request alone.
 */
public interface ApiSourcingBaseService {

    String API_COUNTRY_BY_LOCATION = "mtop.alibaba.intl.lbs.country.bylocation";
    String API_DEFAULT_COUNTRY = "mtop.alibaba.intl.lbs.country.default";

    MtopResponseWrapper getCountryInfoByLongitudeAndLatitude(double latitude, double longitude) throws Exception;

    MtopResponseWrapper getDefaultCountry() throws Exception;
}
