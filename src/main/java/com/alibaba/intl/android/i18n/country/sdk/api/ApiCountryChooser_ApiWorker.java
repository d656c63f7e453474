/*
 * Builds a GET request for the division list API, adds the four arguments as named parameters, and
 * returns the gateway's answer.
 */
package com.alibaba.intl.android.i18n.country.sdk.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

/**
 * Sends the division list call as a GET; a gateway error comes back as a null result.
 */
public class ApiCountryChooser_ApiWorker extends BaseApiWorker implements ApiCountryChooser {

    @Override
    public MtopResponseWrapper getAdministrativeDivisionList(String countryCode, String divisionCode, String language, String type) {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_NAME, API_VERSION, "GET");
        wrapper.addRequestParameters("countryCode", countryCode);
        wrapper.addRequestParameters("divisionCode", divisionCode);
        wrapper.addRequestParameters("language", language);
        wrapper.addRequestParameters("type", type);
        try {
            // A gateway failure thrown as MtopException is swallowed and returned as null, so
            // callers cannot tell errors apart and must treat null as a failed call.
            return executeMtopRequest(wrapper, MtopResponseWrapper.class);
        } catch (MtopException e) {
            return null;
        }
    }
}
