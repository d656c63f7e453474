// Stand-in for the network SDK's lifecycle observer: told each piece of data the registry sends.
package com.taobao.network.lifecycle;

public interface Observer {
    void call(Object data);
}
