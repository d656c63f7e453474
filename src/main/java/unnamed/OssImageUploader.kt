/*
 * Uploads one local file or content-URI image to remote storage and reports the outcome only
 * through the FileUploadListener. startUploadFlow first gets a storage token, either from a cached
 * unexpired JSON copy in preferences or by fetching a fresh one and caching it. The token is then
 * handed to dispatchUpload. Images are first copied to a temp file, size-checked and compressed on
 * a worker, while other files are uploaded as they are. uploadFile hashes the file and names the
 * remote object by that MD5, skipping the transfer when the object already exists. After a
 * transfer, OssUploadCallback triggers a URL query whose result is passed to the listener. The
 * steps share ossTokenInfo, which must be set before dispatchUpload, and mFilePath, which is
 * rewritten for content URIs.
 */
package unnamed

import android.alibaba.support.fs2.oss.OssToken
import android.alibaba.support.fs2.oss.UploaderListener
import android.alibaba.thallo.file.transport.FileTransportInterface
import android.alibaba.track.base.MonitorTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.nirvana.core.async.TaskFactory
import android.nirvana.core.cache.utils.IOUtils
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.galnetra.android.common.fileupload.upload.FileUploadListener
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.picture.utils.ImageUtil
import com.alibaba.intl.mediastore.MediaStoreUtil

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * mSelfAliId is passed to every service call. mFilePath is a var because prepareImageFile replaces
 * a content URI with its completed form, and fileSuffix becomes the remote object's extension.
 */
internal class OssImageUploader(
    private var mSelfAliId: String?,
    private var mFilePath: String,
    private val fileSuffix: String,
    private val mActivity: Activity,
    private val isImageFile: Boolean,
    private val mOnUploadListener: FileUploadListener
) {
    private val tag = "FileUploadHelper"
    /**
     * Thrown as the exception message by prepareImageFile and compared against in onCompressError.
     */
    private val exceedLimitWidthMessage = "exceed_limit_width"
    /**
     * Together with cacheNamespace, this names where the token JSON is written by
     * onOssTokenFetched and read by loadCachedToken.
     */
    private val ossTokenKey = "oss_token_info"
    private val cacheNamespace = "accioHome"
    /**
     * Assigned only in loadCachedToken or onOssTokenFetched, each time just before dispatchUpload.
     * Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ossTokenInfo: PreparedOssToken
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startUploadFlow() {
        loadCachedToken()
    }

    // Skips the upload when a file with the same MD5 already exists on OSS.
    private fun checkMd5AndUpload(imgPath: String) {
        // Runs on a worker through uploadFile. The remote key is the token's pathPrefix plus the
        // MD5 and suffix: prefix "u/1/", MD5 "ab12" and suffix "png" give "u/1/ab12.png".
        // Identical content therefore maps to the same object.
        val recreateImgMD5 = Md5Utils.md5OfPath(imgPath)
        if (!recreateImgMD5.isNullOrEmpty()) {
            val ossFilePath = ossTokenInfo.pathPrefix + recreateImgMD5 + "." + fileSuffix
            val imgResult: FileUrlResult? =
                OssFileService.getInstance()
                    .checkOssFileExist(mSelfAliId, ossFilePath, recreateImgMD5, fileSuffix, null)
            if (imgResult != null) {
                if (isImageFile) {
                    // For images, imgPath is the temp copy from prepareImageFile, so it is removed
                    // before the existing object is reported.
                    deleteFile(imgPath)
                }
                mainHandler.post { onOssFileExistsResult(imgResult, ossFilePath, recreateImgMD5) }
                return
            }
            // The transport layer takes OssToken, so the fields of PreparedOssToken are copied across one
            // by one.
            val ossToken = OssToken()
            ossToken.accessKeyId = ossTokenInfo.credentials.accessKeyId
            ossToken.bucket = ossTokenInfo.bucket
            ossToken.securityToken = ossTokenInfo.credentials.securityToken
            ossToken.endPoint = ossTokenInfo.endPoint
            ossToken.accessKeySecret = ossTokenInfo.credentials.accessKeySecret
            // Captured before the transfer so OssUploadCallback can report how long the upload
            // took.
            val uploadStartTime = System.currentTimeMillis()
            FileTransportInterface.getInstance()
                .uploadFileToOss(
                    mActivity,
                    ossToken,
                    ossFilePath,
                    imgPath,
                    OssUploadCallback(
                        this,
                        imgPath,
                        uploadStartTime,
                        ossFilePath,
                        recreateImgMD5
                    )
                )
        } else {
            mainHandler.post { onMd5Missing() }
        }
    }

    private fun onMd5Missing() {
        mOnUploadListener.onUploadFail("getFileMD5 null")
    }

    private fun onOssFileExistsResult(
        imgResult: FileUrlResult,
        ossFilePath: String,
        recreateImgMD5: String
    ) {
        // An object reported as existing but without a URL is still treated as a failure.
        if (TextUtils.isEmpty(imgResult.url)) {
            mOnUploadListener.onUploadFail("isOssFileExist result is null!")
            return
        }
        mOnUploadListener.onUploadSuccess(imgResult, ossFilePath, recreateImgMD5)
    }

    private fun queryOssFileUrl(ossFilePath: String, md5: String) {
        val urlStartTime = System.currentTimeMillis()
        // The URL is looked up in an activity-bound job. Its start time is passed to both outcomes
        // so the tracking event carries the elapsed time.
        TaskFactory.forActivityJob(
            mActivity
        ) { fetchOssFileUrl(ossFilePath, md5) }
            .onSuccess { result -> onFileUrlFetched(ossFilePath, md5, urlStartTime, result) }
            .onError { e -> onFileUrlFetchFailed(ossFilePath, md5, urlStartTime, e) }
            .execute()
    }

    @Throws(Exception::class)
    private fun fetchOssFileUrl(ossFilePath: String, md5: String): FileUrlResult {
        return OssFileService.getInstance()
            .queryFileUrl(mSelfAliId, ossFilePath, md5, fileSuffix, null)
    }

    private fun onFileUrlFetched(
        ossFilePath: String,
        md5: String,
        urlStartTime: Long,
        result: FileUrlResult
    ) {
        if (TextUtils.isEmpty(result.url)) {
            mOnUploadListener.onUploadFail("queryFileUrl empty!")
            reportTrack(
                false, "img", "queryFileUrl",
                "queryFileUrl empty! ossFilePath:$ossFilePath, md5:$md5",
                System.currentTimeMillis() - urlStartTime
            )
            return
        }
        mOnUploadListener.onUploadSuccess(result, ossFilePath, md5)
        reportTrack(
            true,
            "img",
            "queryFileUrl",
            "ossFilePath:$ossFilePath, md5:$md5",
            System.currentTimeMillis() - urlStartTime
        )
    }

    private fun onFileUrlFetchFailed(
        ossFilePath: String,
        md5: String,
        urlStartTime: Long,
        error: Exception
    ) {
        mOnUploadListener.onUploadFail("queryFileUrl请求失败！")
        reportTrack(
            false, "img", "queryFileUrl",
            "ossFilePath:" + ossFilePath + ", md5:" + md5 + ", err:" + error.message,
            System.currentTimeMillis() - urlStartTime
        )
    }

    private fun requestOssTokenAsync() {
        val startTime = System.currentTimeMillis()
        TaskFactory.forActivityJob(
            mActivity
        ) { fetchOssToken() }
            .onSuccess { result -> onOssTokenFetched(startTime, result) }
            .onError { onError -> onOssTokenFetchFailed(onError) }
            .execute()
    }

    @Throws(Exception::class)
    private fun fetchOssToken(): PreparedOssToken {
        return OssFileService.getInstance().prepareOssToken(mSelfAliId)
    }

    private fun onOssTokenFetched(startTime: Long, result: PreparedOssToken) {
        reportTrack(
            true, "img", "requestOssToken",
            "requestOssToken success", System.currentTimeMillis() - startTime
        )
        // The token must be assigned before dispatchUpload, because checkMd5AndUpload reads its
        // prefix and credentials. Caching it lets a later uploader reuse it until it expires.
        ossTokenInfo = result
        val storeTokenJson = JSON.toJSONString(ossTokenInfo)
        PreferenceHelper.putStringInFile(
            mActivity,
            cacheNamespace,
            ossTokenKey,
            storeTokenJson
        )
        dispatchUpload()
    }

    private fun onOssTokenFetchFailed(onError: Exception?) {
        mOnUploadListener.onUploadFail("请求Oss Token失败！" + onError?.message)
    }

    private fun dispatchUpload() {
        if (isImageFile) {
            compressImage()
        } else {
            uploadFile(mFilePath)
        }
    }

    /**
     * The key is the hash of mFilePath at the time of the call. Events sent after a content URI
     * has been completed can therefore carry a different key than earlier ones.
     */
    fun reportTrack(
        result: Boolean,
        type: String?,
        step: String?,
        reason: String?,
        costTime: Long
    ) {
        MonitorTrackInterface.getInstance().sendCustomEvent(
            "Accio_File_Upload", TrackMap()
                .addMap("result", result)
                .addMap("type", type)
                .addMap("step", step)
                .addMap("reason", reason)
                .addMap("costTime", costTime)
                .addMap("key", mFilePath.hashCode())
        )
    }

    /**
     * There is no success handler, because results arrive through OssUploadCallback or through
     * posts from checkMd5AndUpload. Only exceptions thrown by that method reach onUploadError.
     */
    private fun uploadFile(path: String) {
        TaskFactory.forActivityJob(
            mActivity
        ) { checkMd5AndUpload(path) }
            .onError { e -> onUploadError(e) }
            .execute()
    }

    private fun onUploadError(e: Exception) {
        mOnUploadListener.onUploadFail(e.message)
    }

    @SuppressLint("Recycle")
    private fun compressImage() {
        val startTime = System.currentTimeMillis()
        // Filled in by prepareImageFile on the worker, so the success handler can report the
        // original width and height.
        val imgSize = IntArray(2)
        TaskFactory.forActivityJob(
            mActivity
        ) { this.prepareImageFile(imgSize) }
            .onSuccess { result -> onImageCompressed(imgSize, startTime, result) }
            .onError { e -> onCompressError(e) }
            .executeOn(ExecutorRegistry.getDefaultQueue())
    }

    private fun onImageCompressed(imgSize: IntArray, startTime: Long, result: String) {
        reportTrack(
            true, "img", "compressImage",
            "compressImage success, origin size:" + imgSize[0] + "*" + imgSize[1],
            System.currentTimeMillis() - startTime
        )
        uploadFile(result)
    }

    private fun onCompressError(e: Exception) {
        if (TextUtils.equals(e.message, exceedLimitWidthMessage)) {
        }
        // For oversized images the listener receives the exceed_limit_width text as the message.
        mOnUploadListener.onUploadFail(e.message)
    }

    // Copies the source into a temp file, rejects oversized images and compresses the copy.
    @Throws(IOException::class)
    private fun prepareImageFile(outSize: IntArray): String {
        val file: File
        val result: InputStream?
        if (MediaStoreUtil.isContentUri(mFilePath)) {
            mFilePath = MediaStoreUtil.completeContentUri(mFilePath)
            val uri = Uri.parse(mFilePath)
            var imgName = uri.lastPathSegment!!
            val lastSplit = imgName.lastIndexOf("/")
            if (lastSplit >= 0 && !imgName.endsWith("/")) {
                imgName = imgName.substring(lastSplit + 1)
            }
            file = File.createTempFile("img_$imgName", ".$fileSuffix")
            val cr: ContentResolver = SourcingBase.getInstance().applicationContext.contentResolver
            result = cr.openInputStream(uri)
        } else {
            val oriFile = File(mFilePath)
            // Plain paths keep their own extension, so "photo.heic" becomes prefix "img_photo" and
            // suffix ".heic". A name without a dot gets ".jpg".
            val suffixSplit = oriFile.name.lastIndexOf(".")
            if (suffixSplit < 0) {
                file = File.createTempFile("img_" + oriFile.name, ".jpg")
            } else {
                file = File.createTempFile(
                    "img_" + oriFile.name.substring(0, suffixSplit),
                    oriFile.name.substring(suffixSplit)
                )
            }
            result = FileInputStream(oriFile)
        }
        copyStreamToFile(result!!, file)
        val fn = file.path
        // The size is read from the temp copy, which is a plain path, so readImageSize takes the
        // BitmapFactory branch.
        var size = readImageSize(fn)
        outSize[0] = size[0]
        outSize[1] = size[1]
        // Either side at 30000 or more rejects the image: 30000×200 fails, while 29999×29999
        // passes. The copy is deleted before throwing.
        if (size[0] >= 30000 || size[1] >= 30000) {
            deleteFile(fn)
            throw IllegalArgumentException(exceedLimitWidthMessage)
        }
        // The copy is compressed in place with fixed arguments, and its path is what gets
        // uploaded.
        ImageUtil.zoomAndSaveImg(file, 1166400, 100)
        return file.absolutePath
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. Any IOException is rethrown with the target
     * file in its message. Both the output and the wrapped input stream are closed in finally, so
     * the caller's stream is closed as well.
     */
    @Throws(IOException::class)
    private fun copyStreamToFile(
        ins: InputStream,
        newFile: File
    ) {
        val outs = FileOutputStream(newFile)
        val array = ByteArray(8 * 1024)
        var oss: BufferedOutputStream? = null
        var bis: BufferedInputStream? = null
        try {
            bis = BufferedInputStream(ins)
            var len = 0
            oss = BufferedOutputStream(outs)
            while (bis.read(array).also { len = it } > 0) {
                oss.write(array, 0, len)
            }
            oss.flush()
        } catch (e: IOException) {
            throw IOException("create file failed for $newFile", e)
        } finally {
            IOUtils.closeQuietly(oss)
            IOUtils.closeQuietly(bis)
        }
    }

    /**
     * The result of delete is not checked, so a failed delete goes unreported.
     */
    private fun deleteFile(path: String) {
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * For content URIs, any failure is swallowed and leaves 0×0. For files, only the bounds are
     * decoded, and an undecodable file leaves outWidth and outHeight at -1. Both outcomes pass the
     * size check in prepareImageFile.
     */
    private fun readImageSize(filePath: String): IntArray {
        val size = IntArray(2)
        if (MediaStoreUtil.isContentUri(filePath)) {
            val fileUri = MediaStoreUtil.completeContentUri(filePath)
            val cr: ContentResolver = SourcingBase.getInstance().applicationContext.contentResolver
            var c: Cursor? = null
            try {
                val uri = Uri.parse(fileUri)
                cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                c = cr.query(uri, arrayOf("width", "height"), null, null, null)
                if(c != null) {
                    size[0] = c!!.getInt(1)
                    size[1] = c.getInt(2)
                }
            } catch (ignore: Throwable) {
            } finally {
                if(c != null) {
                    c.close()
                }
            }
        } else {
            var options =
                BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            size[0] = options.outWidth
            size[1] = options.outHeight
        }
        return size
    }

    /**
     * Carries one upload's path, key, MD5 and start time. Progress and failure are posted to the
     * main thread, while success goes straight on to queryOssFileUrl.
     */
    private class OssUploadCallback(
        private val uploader: OssImageUploader,
        private val imgPath: String,
        private val startTime: Long,
        private val ossFilePath: String,
        private val md5: String
    ) : UploaderListener {
        override fun onProgress(percent: Int) {
            uploader.mainHandler.post { uploader.mOnUploadListener.onUploadProgress(percent) }
        }

        override fun onUploadFail(error: String) {
            uploader.deleteFile(imgPath)
            uploader.mainHandler.post { uploader.mOnUploadListener.onUploadFail(error) }
            uploader.reportTrack(
                false, "img", "upload2Oss",
                "path: $imgPath, error: $error",
                System.currentTimeMillis() - startTime
            )
        }

        override fun onUploadSuccess(uploadPath: String) {
            uploader.deleteFile(imgPath)
            uploader.reportTrack(
                true, "img", "upload2Oss", "success",
                System.currentTimeMillis() - startTime
            )
            uploader.queryOssFileUrl(ossFilePath, md5)
        }

    }

    // Reuses the cached OSS token while it has not expired, otherwise requests a new one.
    private fun loadCachedToken() {
        val cachedString = PreferenceHelper.getStringFromFile(
            mActivity,
            cacheNamespace,
            ossTokenKey
        )
        if (!TextUtils.isEmpty(cachedString)) {
            val token = JSON.parseObject(
                cachedString,
                PreparedOssToken::class.java
            )
            if (System.currentTimeMillis() < (token.credentials.expiredTime.toLongOrNull() ?: 0L)) {
                ossTokenInfo = token
                dispatchUpload()
                return
            }
        }
        requestOssTokenAsync()
    }

}
