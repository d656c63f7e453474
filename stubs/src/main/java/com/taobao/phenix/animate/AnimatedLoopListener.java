// Stand-in for the Phenix image SDK: told when an animated image finishes a loop.
package com.taobao.phenix.animate;

public interface AnimatedLoopListener {

    boolean onLoopCompleted(int loopNumber, int loopLimit);
}
