package com.galnetra.work.home.dynamiccopy;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/** Queries the dynamic copy texts shown on the work home screen. */
public interface AccioWorkDynamicCopyApi {

    MtopResponseWrapper queryDynamicCopy(String language, String positionKeys) throws MtopException;
}
