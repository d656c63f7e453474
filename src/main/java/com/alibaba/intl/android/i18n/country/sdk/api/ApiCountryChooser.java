package com.alibaba.intl.android.i18n.country.sdk.api;

import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The gateway call that lists administrative divisions: the countries, or the states or cities
 * under a division, named in a language.
 */
public interface ApiCountryChooser {

    String API_NAME = "mtop.alibaba.intl.i18n.administrative.division.list";
    String API_VERSION = "1.0";

    MtopResponseWrapper getAdministrativeDivisionList(String countryCode, String divisionCode, String language, String type);
}
