// Stand-in for the ANR canary SDK's barrier-leak listener.
package com.alibaba.android.dingtalk.anrcanary.base.barrier;

public interface IBarrierLeakDetectorListener {
    void onDetectBarrierLeak(boolean hasFixed);
}
