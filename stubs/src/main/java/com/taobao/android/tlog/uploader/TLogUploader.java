// Stand-in for TLog's file uploader. There is no log server here, so no file is ever uploaded.
package com.taobao.android.tlog.uploader;

public class TLogUploader {
}
