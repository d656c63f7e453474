// Stand-in for the Phenix image SDK: a listener for one kind of request event.
package com.taobao.phenix.intf.event;

public interface IPhenixListener<T> {

    boolean onHappen(T event);
}
