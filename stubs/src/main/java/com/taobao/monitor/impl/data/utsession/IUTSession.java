// Stand-in for the APM SDK's analytics-session source: the current UT session id.
package com.taobao.monitor.impl.data.utsession;

public interface IUTSession {
    String getUtsid();
}
