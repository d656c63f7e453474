// Stand-in for UT's page status flags (com.ut.mini.UTPageStatus).
package com.ut.mini;

public enum UTPageStatus {
    UT_H5_IN_WebView
}
