// Stand-in for the file uploader's task: the file, its business type and extension, extra meta.
package com.uploader.export;

import java.util.Map;

public interface IUploaderTask {
    String getFilePath();

    String getBizType();

    String getFileType();

    Map<String, String> getMetaInfo();
}
