// Stand-in for the APM SDK's event listener type.
package com.taobao.application.common;

public interface IApmEventListener {
}
