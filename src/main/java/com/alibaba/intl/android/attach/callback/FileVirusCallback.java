package com.alibaba.intl.android.attach.callback;

/**
 * The answer of a file's virus check: the file is clean, or it may be infected and the user chose
 * to stop or to go on. A file found infected gets none of these (the action is refused).
 */
public interface FileVirusCallback {

    void onFileNormal();

    void onFilePossibleInfectedCancel();

    void onFilePossibleInfectedContinue();
}
