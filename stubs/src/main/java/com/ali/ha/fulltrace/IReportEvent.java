// Stand-in for the full-trace SDK's report event: when it happened and its type code.
package com.ali.ha.fulltrace;

public interface IReportEvent {
    long getTime();

    short getType();
}
