package com.galnetra.android.app.activity;

/**
 * The main page as its helpers (QrScanHandler) see it: the activity that hosts the tabs.
 */
public interface MainPageView {

    /**
     * Shows scanned content that no route or web page takes.
     */
    void showScanResultDialog(String content);
}
