// Stand-in for the Phenix image SDK: progress of a preload, with the urls done and failed so far.
package com.taobao.phenix.intf.event;

import java.util.ArrayList;
import java.util.List;

public class PrefetchEvent {

    public final List<String> listOfSucceeded = new ArrayList<>();
    public final List<String> listOfFailed = new ArrayList<>();
    public int totalCount;
    public boolean allSucceeded;
}
