// Stand-in for the scan SDK's recognition engine base. The service creates one engine per scan type
// and hands its results to the callback registered with it.
package com.alipay.mobile.bqcscanservice;

public abstract class BQCScanEngine {

    /** Marker of the callbacks an engine reports to; each engine kind has its own. */
    public interface EngineCallback {
    }

    public abstract void setResultCallback(EngineCallback callback);
}
