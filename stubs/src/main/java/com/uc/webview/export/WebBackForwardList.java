// Stand-in for the UC history list (com.uc.webview.export.WebBackForwardList).
package com.uc.webview.export;

public class WebBackForwardList {
    private final android.webkit.WebBackForwardList list;

    public WebBackForwardList(android.webkit.WebBackForwardList list) {
        this.list = list;
    }

    public int getCurrentIndex() {
        return list == null ? -1 : list.getCurrentIndex();
    }

    public int getSize() {
        return list == null ? 0 : list.getSize();
    }

    public WebHistoryItem getItemAtIndex(int index) {
        android.webkit.WebHistoryItem item = list == null ? null : list.getItemAtIndex(index);
        // Copies only the url and title into the entry.
        return item == null ? null : new WebHistoryItem(item.getUrl(), item.getTitle());
    }
}
