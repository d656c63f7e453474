// Stand-in for ANet's interceptor callback (anetwork.channel.interceptor.Callback). It is kept in
// src/main/java, not stubs/, because the project's code receives body parts as its own BodyChunk
// type here, which a stand-in in stubs/ cannot name.
package anetwork.channel.interceptor;

import anetwork.channel.aidl.DefaultFinishEvent;

import java.util.List;
import java.util.Map;

import unnamed.BodyChunk;

public interface Callback {
    void onResponseCode(int httpCode, Map<String, List<String>> headers);

    void onDataReceiveSize(int totalSize, int packSize, BodyChunk body);

    void onFinish(DefaultFinishEvent event);
}
