// Stand-in for the ANR canary SDK's launch-block hook: tells whether the ANR thread was blocked by app launch
// work and which other threads did that work (ordered deepest first).
package com.alibaba.android.dingtalk.anrcanary.interfaces;

import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRThreadInfo;

import java.util.Comparator;

public interface ILaunchBlockProvider extends Comparator<DiagnosisANRThreadInfo> {
    boolean isLaunchBlocked(DiagnosisANRThreadInfo threadInfo);

    boolean isBlockSubThread(DiagnosisANRThreadInfo threadInfo);
}
