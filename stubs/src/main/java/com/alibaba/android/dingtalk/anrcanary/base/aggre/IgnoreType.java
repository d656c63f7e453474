// Stand-in for the ANR canary SDK's stack-ignore kinds: TOP_ELEMENT ignores a frame only when it
// is the top of the stack (the one kind the project's rules name).
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

public enum IgnoreType {
    TOP_ELEMENT
}
