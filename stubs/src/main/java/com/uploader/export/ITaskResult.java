// Stand-in for the file uploader's result: where the file is served now, and the business result
// (JSON text) the upload service gave.
package com.uploader.export;

public interface ITaskResult {
    String getFileUrl();

    String getBizResult();
}
