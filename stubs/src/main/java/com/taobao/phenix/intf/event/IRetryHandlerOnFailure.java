// Stand-in for the Phenix image SDK: gives another url to try after a request failed, or null.
package com.taobao.phenix.intf.event;

import com.taobao.phenix.intf.PhenixCreator;

public interface IRetryHandlerOnFailure {

    String getRetryUrl(PhenixCreator creator, Throwable exception);
}
