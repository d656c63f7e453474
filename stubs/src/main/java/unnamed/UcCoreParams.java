// Stand-in for the UC core parameters WindVane holds (read as android.taobao.windvane.config.a.d by
// HybridFacade). It lives with the WindVane stand-in because that holder is its only source; the
// fields are the two the project's code sets.
package unnamed;

public class UcCoreParams {
    public boolean useSystemWebView;
    public String extraConfig;
    /** F0 is the name the project's camera bridge reads: whether the reduced-permission photo flow is on (off here). */
    public boolean F0;
}
