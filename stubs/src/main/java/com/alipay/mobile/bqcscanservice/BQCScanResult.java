// Stand-in for the scan SDK's result base type: what a recognition engine hands back.
package com.alipay.mobile.bqcscanservice;

public class BQCScanResult {
}
