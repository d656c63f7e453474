// Stand-in for the APM SDK's listener group contract.
package com.taobao.application.common.impl;

public interface IListenerGroup<T> {
    void addListener(T listener);

    void removeListener(T listener);
}
