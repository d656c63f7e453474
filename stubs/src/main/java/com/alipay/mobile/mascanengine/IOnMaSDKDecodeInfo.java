// Stand-in for the scan SDK's decode interceptor: true takes the decoded texts away from the result.
package com.alipay.mobile.mascanengine;

import java.util.List;

public interface IOnMaSDKDecodeInfo {

    boolean onMaCodeInterceptor(List<String> decodeInfoList);
}
