package com.alibaba.intl.android.scan.widget;

/**
 * The recognition kinds of the scan page; each names the scan service's engine type it runs.
 */
public enum ScanType {
    SCAN_MA("MA");

    private final String bqcScanType;

    ScanType(String bqcScanType) {
        this.bqcScanType = bqcScanType;
    }

    public String toBqcScanType() {
        return bqcScanType;
    }
}
