/*
 * Upload callbacks: percent progress, then success with the result, storage path and MD5, or a
 * nullable error.
 */
package com.galnetra.android.common.fileupload.upload

import unnamed.FileUrlResult

interface FileUploadListener {
    fun onUploadSuccess(
        result: FileUrlResult,
        ossFilePath: String,
        md5: String,
    )

    fun onUploadFail(
        error: String?,
    )

    fun onUploadProgress(
        percent: Int,
    )
}
