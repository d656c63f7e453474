package com.galnetra.work.home.onboarding;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/** Fetches the work home page config (the onboarding plan JSON under "data"). */
public interface AccioWorkOnboardingApi {

    MtopResponseWrapper getHomePageConfig(String utdid, String language, String platform) throws MtopException;
}
