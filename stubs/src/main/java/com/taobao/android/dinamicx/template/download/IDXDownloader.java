// Stand-in for DinamicX's template download hook: the bytes of the template at a URL.
package com.taobao.android.dinamicx.template.download;

public interface IDXDownloader {

    byte[] download(String url);
}
