/*
 * Static helpers for fetching, verifying and unpacking native-library patches, plus the file,
 * string and logging utilities they use. downloadPatch sends the download through download, which
 * uses the downloader service when its manager can be obtained and HttpURLConnection otherwise,
 * and writes to patchFilePath. It then runs checkPatch, which compares the file's length and MD5
 * with the PatchObject's size and md5 strings, and reports failures to SoLoaderReporter.
 * unzipPatch expands a patch archive next to the archive file and returns one PatchObject per
 * extracted .so file. The only shared state is the cached cpuAbi string.
 */
package com.taobao.soloader;

import android.os.Build;
import android.text.TextUtils;

import com.taobao.downloader.request.DownloadListener;
import com.taobao.soloader.object.PatchObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.DownloadConfig;
import unnamed.DownloadItem;
import unnamed.DownloadRequest;
import unnamed.DownloaderManager;
import unnamed.SoLoaderLog;

public class StreamingStateStore {

    /**
     * Lazily filled and lowercased by getCpuAbi; once non-empty it is returned as-is on every
     * later call.
     */
    public static String cpuAbi;

    /**
     * A null patch or empty patchFilePath is reported as STATUS_FILE_NOT_FOUND before any field
     * checks; otherwise validation is delegated to checkPatchFile on that path.
     */
    public static SoLoaderConstants.LoadStatus checkPatch(PatchObject patch) {
        if (patch == null || TextUtils.isEmpty(patch.patchFilePath)) {
            return SoLoaderConstants.STATUS_FILE_NOT_FOUND;
        }
        return checkPatchFile(patch, new File(patch.patchFilePath));
    }

    /**
     * Checks run in a fixed order and the first failure wins: incomplete metadata, missing file,
     * length mismatch, then MD5 mismatch.
     */
    public static SoLoaderConstants.LoadStatus checkPatchFile(PatchObject object, File file) {
        if (!isPatchInfoComplete(object)) {
            return SoLoaderConstants.STATUS_INVALID_OBJECT;
        }
        if (file == null || !file.exists()) {
            return SoLoaderConstants.STATUS_FILE_NOT_FOUND;
        }
        // The size is compared as a decimal string, so "1024" matches a 1024-byte file but "01024"
        // does not.
        if (!TextUtils.isEmpty(object.size) && !TextUtils
                .equals(object.size, String.valueOf(file.length()))) {
            return SoLoaderConstants.STATUS_INVALID_SIZE;
        }
        // computeMd5 yields 32 lowercase hex digits, so md5 must use that exact form to match; a
        // failed hash becomes the text "null" through String.valueOf.
        if (!TextUtils.isEmpty(object.md5) && !TextUtils
                .equals(object.md5, String.valueOf(computeMd5(file)))) {
            return SoLoaderConstants.STATUS_INVALID_MD5;
        }
        return SoLoaderConstants.STATUS_SUCCESS;
    }

    /**
     * a util to mesaure the execute time of a {@link Runnable}, you can optionally set a name for
     * this task.
     *
     * @param task
     */
    public static void runTimed(Runnable task) {
        runTimed(task, null);
    }

    /**
     * a util to mesaure the execute time of a {@link Runnable}, you can optionally set a name for
     * this task.
     *
     * @param task
     * @param name
     */
    public static void runTimed(Runnable task, String name) {
        // Wall-clock time in milliseconds; any exception from task.run propagates and nothing is
        // logged.
        long start = System.currentTimeMillis();
        task.run();
        long duration = System.currentTimeMillis() - start;
        if (name == null) {
            name = "";
        }
        SoLoaderLog.noop(name + " cost : " + duration);
    }

    /**
     * Closing errors of any kind, including Errors, are logged and swallowed so that cleanup in
     * finally blocks cannot mask the primary result.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            SoLoaderLog.errorWithException(e);
        }
    }

    /**
     * destFile is overwritten, not appended to; the source stream is closed here even if the copy
     * throws.
     */
    public static void copyFileTo(File srcFile, File destFile) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            writeStreamToFile(inputStream, destFile);
        } finally {
            StreamingStateStore.closeQuietly(inputStream);
        }
    }

    /**
     * get cpu's type/architecture, like armeabi/armeabi-v7a
     *
     * @return
     */
    public static String getCpuAbi() {
        // An empty cached value triggers detection again, so a failed lookup never sticks as an
        // empty string.
        if (TextUtils.isEmpty(cpuAbi)) {
            try {
                cpuAbi = Build.CPU_ABI;
            } catch (Throwable e) {
                SoLoaderLog.errorWithException(e);
                cpuAbi = "armeabi";
            }
            if (TextUtils.isEmpty(cpuAbi)) {
                cpuAbi = "armeabi";
            }
            // Lowercased so later comparisons, such as against the lowercased cpuType set in
            // unzipPatch, use the same case.
            cpuAbi = cpuAbi.toLowerCase();
        }
        return cpuAbi;
    }

    /**
     * strip down a lib's name, eg : stripLibName("libtest.so") -> "test"
     *
     * @param libName
     * @return
     */
    public static String stripLibName(String libName) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(libName)) {
            return libName;
        }
        if (libName.startsWith("lib")) {
            libName = libName.substring(3);
        }
        // replace removes every ".so" occurrence, not only the suffix; for example "libfoo.so"
        // becomes "foo".
        if (libName.endsWith(".so")) {
            libName = libName.replace(".so", "");
        }
        return libName;
    }

    /**
     * Deletes {@code dir} and, if it is a directory, all of its contents. Returns false if any file
     * could not be deleted.
     */
    public static boolean deleteRecursively(File dir) {
        // A null or missing path counts as already deleted, so the result is true.
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // Stops at the first child that cannot be deleted, leaving the remaining
                    // children and the directory in place.
                    boolean success = deleteRecursively(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // Deletes a plain file or, after its children, the now-empty directory.
        return dir.delete();
    }

    /**
     * Returns STATUS_ERROR without downloading when the URL or target path is missing; any other
     * failure status is reported with the patch version before being returned.
     */
    public static SoLoaderConstants.LoadStatus downloadPatch(PatchObject patchObject)
            throws Exception {
        if (patchObject == null || TextUtils.isEmpty(patchObject.downloadUrl)
                || TextUtils.isEmpty(patchObject.patchFilePath)) {
            return SoLoaderConstants.STATUS_ERROR;
        }
        File patchFile = new File(patchObject.patchFilePath);
        SoLoaderConstants.LoadStatus downloadStatus = download(patchObject.downloadUrl, patchFile);
        // A successful transfer is not enough: the written file is checked against the expected
        // size and MD5 before success is returned.
        if (downloadStatus == SoLoaderConstants.STATUS_SUCCESS) {
            // verify the downloaded patch file (size, md5)
            SoLoaderConstants.LoadStatus checkPatch = checkPatch(patchObject);
            if (checkPatch != SoLoaderConstants.STATUS_SUCCESS) {
                SoLoaderReporter.reportUpdateFailed(patchObject.patchVersion,
                        String.valueOf(checkPatch.code), checkPatch.message);
            }
            return checkPatch;
        } else {
            SoLoaderReporter.reportUpdateFailed(patchObject.patchVersion,
                    String.valueOf(downloadStatus.code), downloadStatus.message);
            return downloadStatus;
        }
    }

    /**
     * If obtaining the DownloaderManager throws, the error is logged and the plain HTTP path is
     * used instead.
     */
    public static SoLoaderConstants.LoadStatus download(String url, File toFile) throws Exception {
        DownloaderManager downloaderManager = null;
        try {
            downloaderManager = DownloaderManager.getInstance();
        } catch (Throwable throwable) {
            SoLoaderLog.errorWithException(throwable);
        }

        /**
         * decide what download stategy to use, if downloader is available, use it, or, fall back
         * into {@link HttpURLConnection}
         */
        if (downloaderManager != null) {
            return downloadWithDownloader(url, toFile);
        } else {
            return downloadOverHttp(url, toFile);// Http 请求
        }
    }

    /**
     * Only a 200 response is accepted; redirects or other codes yield a failure status whose
     * message carries the code.
     */
    public static SoLoaderConstants.LoadStatus downloadOverHttp(String url, File toFile)
            throws Exception {
        URL httpUrl = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) httpUrl.openConnection();
        // Only the connect timeout is set; the read timeout stays at the connection's default.
        httpConnection.setConnectTimeout(3000);
        int responseCode = httpConnection.getResponseCode();
        if (HttpURLConnection.HTTP_OK != responseCode) {
            SoLoaderConstants.LoadStatus responseCodeNotOk = SoLoaderConstants.STATUS_DOWNLOAD_FAILED
                    .copy();
            // Appended directly with no separator, so the text follows whatever message the copied
            // status already had.
            responseCodeNotOk.message += "ResponseCode is " + responseCode;
            closeQuietly(httpConnection.getErrorStream());
            httpConnection.disconnect();
            return responseCodeNotOk;
        }
        InputStream inputStream = null;
        try {// 面向过程，将下载内容写入本地文件
            inputStream = httpConnection.getInputStream();
            if (inputStream == null) {
                SoLoaderConstants.LoadStatus inputStreamNull = SoLoaderConstants.STATUS_DOWNLOAD_FAILED
                        .copy();
                inputStreamNull.message += "download inputStream is null";
                return inputStreamNull;
            }
            // The body is streamed to toFile in 8 KB chunks; the input stream and connection are
            // released in finally even if writing throws.
            writeStreamToFile(inputStream, toFile);
            inputStream.close();
        } finally {
            closeQuietly(inputStream);
            httpConnection.disconnect();
        }
        return SoLoaderConstants.STATUS_SUCCESS;
    }

    /**
     * The file is saved under toFile's parent directory with toFile's name, so the parent must be
     * non-null, which a bare file name would not give.
     */
    public static SoLoaderConstants.LoadStatus downloadWithDownloader(String url, File toFile)
            throws Exception {
        DownloadRequest downloadRequest = new DownloadRequest();
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.url = url;
        downloadItem.name = toFile.getName();
        downloadRequest.items.add(downloadItem);
        DownloadConfig downloadConfig = downloadRequest.config;
        downloadConfig.groupName = "soLoader";
        downloadConfig.dir = toFile.getParent();
        // Makes this call synchronous: the calling thread waits until the listener's onFinish
        // fires.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // One-element array so the anonymous listener can replace the result; it starts as success
        // and only onDownloadError changes it.
        final SoLoaderConstants.LoadStatus[] result = new SoLoaderConstants.LoadStatus[] {
                SoLoaderConstants.STATUS_SUCCESS };
        // set up downloader listener and try download
        DownloaderManager.getInstance().start(downloadRequest, new DownloadListener() {
            @Override
            public void onNetworkLimit(int i, DownloadConfig downloadConfig,
                    NetworkLimitCallback networkLimitCallback) {

            }

            @Override
            public void onDownloadProgress(int i) {

            }

            @Override
            public void onDownloadFinish(String url, String file) {
                SoLoaderLog.noop(url + " : " + file);
            }

            @Override
            public void onDownloadError(String url, int errCode, String errMsg) {
                SoLoaderLog.noop(url + " : " + errMsg);
                // Error code and message are appended to the copied failure status that this call
                // returns.
                result[0] = SoLoaderConstants.STATUS_DOWNLOAD_FAILED.copy();
                result[0].message += errCode + " msg:" + errMsg;
            }

            @Override
            public void onDownloadStateChange(String s, boolean b) {

            }

            @Override
            public void onFinish(boolean status) {
                countDownLatch.countDown();
            }
        });
        // Blocks until countDown in onFinish; an interrupt surfaces as InterruptedException
        // through the declared throws Exception.
        countDownLatch.await();
        return result[0];
    }

    /**
     * Returns null for a null path, a missing file, a directory, or any read or digest failure.
     */
    public static String computeMd5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        byte buffer[] = new byte[1024];

        MessageDigest digest = null;
        FileInputStream in = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            int readLen = 0;
            while ((readLen = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, readLen);
            }
            in.close();
        } catch (Exception e) {
            closeQuietly(in);
            return null;
        }
        // Signum 1 keeps the hash positive, and %032x left-pads with zeros, so a digest whose
        // first byte is 0x00 still gives 32 hex characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * Null, empty or unparsable input gives 0, which callers cannot tell apart from a literal "0".
     */
    public static long parseLongSafe(String input) {
        try {
            return Long.parseLong(input);
        } catch (Throwable e) {
        }
        return 0L;
    }

    /**
     * 获取Throwable中错误堆栈信息
     *
     * @param throwable
     * @return
     */
    public static String stackTraceToString(Throwable throwable) {
        // Null yields an empty string rather than "null".
        if (throwable == null) {
            return "";
        }
        StringWriter writer = null;
        PrintWriter printWriter = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            writer.flush();
        } finally {
            // Closing a StringWriter has no effect on its buffer, so toString below still returns
            // the captured trace.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        return writer.toString();
    }

    /**
     * The caller keeps ownership of inputStream; only the output stream is closed here.
     */
    public static void writeStreamToFile(InputStream inputStream, File toFile) throws Exception {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(toFile);
            int readLen = 0;
            byte buffer[] = new byte[8 * 1024];
            while ((readLen = inputStream.read(buffer, 0, buffer.length)) != -1) {
                fileOutputStream.write(buffer, 0, readLen);
            }
        } finally {
            StreamingStateStore.closeQuietly(fileOutputStream);
        }
    }

    // "a;b;c;"
    public static String joinLibNames(List<String> libNames) {
        // Names are stripped first, so ["libfoo.so", "bar", ""] becomes "foo;bar;" with a trailing
        // semicolon and the empty entry dropped.
        StringBuilder stringBuilder = new StringBuilder();
        if (libNames == null || libNames.isEmpty()) {
            return stringBuilder.toString();
        }
        for (String libName : libNames) {
            libName = StreamingStateStore.stripLibName(libName);
            if (!TextUtils.isEmpty(libName)) {
                stringBuilder.append(libName).append(";");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns true only if the directory exists or was created; a null argument gives false.
     */
    public static boolean ensureDirExists(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.exists()) {
            return true;
        }
        try {
            // mkdirs can fail when another thread creates the same path at the same moment, so a
            // second attempt follows.
            if (dir.mkdirs()) {
                return true;
            }
            // try to make sure.
            return dir.mkdirs();
        } catch (Throwable e) {
            // If creating throws, the answer depends only on whether the path exists now.
            return dir.exists();
        }
    }

    /**
     * All five fields must be non-empty; patchFilePath is not checked here, so callers that use it
     * test it themselves.
     */
    public static boolean isPatchInfoComplete(PatchObject patchObject) {
        if (patchObject == null || TextUtils.isEmpty(patchObject.baseVersion)
                || TextUtils.isEmpty(patchObject.downloadUrl)
                || TextUtils.isEmpty(patchObject.md5)
                || TextUtils.isEmpty(patchObject.patchVersion)
                || TextUtils.isEmpty(patchObject.size)) {
            return false;
        }
        return true;
    }

    /**
     * originName must not be null because trim runs before the empty check; "foo" becomes
     * "libfoo.so", and "libfoo.so" is left unchanged.
     */
    public static String toLibFileName(String originName) {
        originName = originName.trim();
        if (TextUtils.isEmpty(originName)) {
            return originName;
        }
        if (!originName.startsWith("lib")) {
            originName = "lib" + originName;
        }
        if (!originName.endsWith(".so")) {
            originName = originName + ".so";
        }
        return originName;
    }

    // "a;b;c;"
    public static List<String> splitLibList(String libNameList) {
        // Empty input returns a new modifiable list.
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(libNameList)) {
            return result;
        }
        // split drops trailing empty strings, so "a;b;c;" gives three names; the returned
        // Arrays.asList view has a fixed size.
        String[] libs = libNameList.split(";");
        return Arrays.asList(libs);
    }

    /**
     * Returns null when metadata is incomplete or the archive is missing, and otherwise a possibly
     * empty list of extracted .so entries.
     */
    public static List<PatchObject> unzipPatch(PatchObject patch)
            throws Exception {
        if (!isPatchInfoComplete(patch)) {
            return null;
        }
        File patchFile = new File(patch.patchFilePath);
        if (!patchFile.exists()) {
            return null;
        }
        ZipFile zipFile = null;
        InputStream inputStream = null;
        // Entries are extracted relative to the archive's own directory, overwriting files of the
        // same name.
        File addressWorkDir = patchFile.getParentFile();
        List<PatchObject> result = new ArrayList<>();
        try {
            zipFile = new ZipFile(patchFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry != null) {
                    File unzippedFile = new File(addressWorkDir, zipEntry.getName());
                    String patchCanonicalPath = unzippedFile.getCanonicalPath();
                    // Entries whose resolved canonical path lies outside the work directory, for
                    // example names containing "../", are skipped without being written.
                    if (patchCanonicalPath.startsWith(addressWorkDir.getCanonicalPath() + File.separator)) {
                        if (zipEntry.isDirectory()) {
                            if (!unzippedFile.exists()) {
                                StreamingStateStore.ensureDirExists(unzippedFile);
                            }
                        } else {
                            File dirFile = unzippedFile.getParentFile();
                            if ((dirFile != null) && !dirFile.exists()) {
                                StreamingStateStore.ensureDirExists(dirFile);
                            }
                            inputStream = zipFile.getInputStream(zipEntry);
                            if (inputStream != null) {
                                StreamingStateStore.writeStreamToFile(inputStream, unzippedFile);
                                String unzippedFileName = unzippedFile.getName();
                                if (unzippedFile.exists() && !TextUtils.isEmpty(unzippedFileName)
                                        && unzippedFileName.endsWith(".so")) {
                                    PatchObject unzipPatch = new PatchObject();
                                    unzipPatch.patchFilePath = unzippedFile.getAbsolutePath();
                                    // Derives the library name from the file name; "libfoo.so"
                                    // gives "foo", while "foo.so" keeps "foo".
                                    String name = unzippedFileName.replace(".so", "");
                                    if (name.startsWith("lib")) {
                                        name = name.substring(name.indexOf("lib") + 3);
                                    }
                                    unzipPatch.name = name;
                                    unzipPatch.md5 = StreamingStateStore.computeMd5(unzippedFile);
                                    unzipPatch.size = String.valueOf(unzippedFile.length());
                                    // The CPU type is the entry's immediate parent folder, so
                                    // "armeabi-v7a/libfoo.so" gives "armeabi-v7a"; a .so at the
                                    // archive root takes the work directory's name.
                                    String libCpuType = unzippedFile.getParentFile().getName();
                                    unzipPatch.cpuType = libCpuType.toLowerCase();
                                    result.add(unzipPatch);
                                }
                            }
                            // Each entry's stream is closed before the next one is opened; the
                            // ZipFile itself is closed in finally.
                            closeQuietly(inputStream);
                        }
                    } else {
                        continue;
                    }
                }
            }
        } finally {
            closeQuietly(zipFile);
        }
        return result;
    }
}
