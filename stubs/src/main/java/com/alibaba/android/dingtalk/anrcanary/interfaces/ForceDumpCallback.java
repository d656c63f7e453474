// Stand-in for the ANR canary SDK's force-dump callback: told where an ANR report was written.
package com.alibaba.android.dingtalk.anrcanary.interfaces;

public interface ForceDumpCallback {
    void onFindDumpAnr(String outputPath);
}
