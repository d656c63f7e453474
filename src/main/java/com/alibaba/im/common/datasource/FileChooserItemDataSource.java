package com.alibaba.im.common.datasource;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.media.FileChooserItem;

import java.io.File;

/**
 * Turns picked files into the items the chat sends.
 */
public class FileChooserItemDataSource {

    @Nullable
    public static FileChooserItem queryFileChooserItemByPath(String path) {
        if (path == null) {
            return null;
        }
        return FileChooserItem.of(new File(path));
    }
}
