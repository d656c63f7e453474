// Stand-in for the ANR canary SDK's frame getter: turns one stack entry of any kind into its plain frame.
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

public interface IStackFrameGetter {
    StackTraceElement getFrame(Object frame);
}
