// Stand-in for the APM SDK's scroll listener type.
package com.taobao.application.common;

public interface IScrollListener {
}
