// Stand-in for the Aliyun SDK's native library loader: no native player libraries exist here, so
// every load from the given directory is reported as failed.
package com.aliyun.common;

public class AlivcNativeLoader {

    public enum LoaderMessage {
        SUCCESS, NOT_FOUND
    }

    public interface LoadLibraryCallback {
        void loadResult(String soName, boolean loadResult, LoaderMessage loaderMessage);
    }

    public static void setNativePath(String path, LoadLibraryCallback callback) {
        if (callback != null) {
            callback.loadResult(String.valueOf(path), false, LoaderMessage.NOT_FOUND);
        }
    }
}
