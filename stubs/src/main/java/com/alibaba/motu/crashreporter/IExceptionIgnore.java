// Stand-in for the Motu crash reporter's filter interface: true drops the exception from reports.
package com.alibaba.motu.crashreporter;

public interface IExceptionIgnore {
    boolean ignore(Thread thread, Throwable throwable);
}
