// Stand-in for the full-trace SDK's event that carries its own encoded body.
package com.ali.ha.fulltrace;

public interface IReportRawByteEvent extends IReportEvent {
    byte[] getBody();
}
