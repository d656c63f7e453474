// Stand-in for WindVane's API adapter (android.taobao.windvane.connect.api.IApiAdapter): turns a
// request's parameters into the URL and body sent. It is kept in src/main/java, not stubs/,
// because it takes the project's own parameter type (unnamed.ApiRequestParams).
package android.taobao.windvane.connect.api;

import unnamed.ApiRequestParams;

public interface IApiAdapter {
    String formatBody(ApiRequestParams params);

    String formatUrl(ApiRequestParams params);
}
