// Stand-in for the UC history entry (com.uc.webview.export.WebHistoryItem).
package com.uc.webview.export;

public class WebHistoryItem {
    private final String url;
    private final String title;

    public WebHistoryItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
