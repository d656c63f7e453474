// Stand-in for the scan SDK's code kinds.
package com.alipay.mobile.mascanengine;

public enum MaScanType {
    QR,
    PRODUCT,
    EXPRESS
}
