// Stand-in for a WindVane config holder. The class and member names are the ones the project's code
// calls (android.taobao.windvane.config.a.d, read by HybridFacade.applyUcSettings as the UC core
// parameters it adjusts before WindVane starts). There is no UC core here: d is one plain holder.
package android.taobao.windvane.config;

import unnamed.UcCoreParams;

public class a {
    public static UcCoreParams d = new UcCoreParams();
}
