/*
 * Manages the files of one download request. prepareFiles resolves the URL and the target and
 * temporary file paths, and the other methods check sizes and checksums or open the temporary file
 * for writing. prepareFiles must run first, because every other method reads tempFile or
 * targetFile, which stay null until then. Throughout, an expected item size of 0 means the size is
 * unknown, so size checks are skipped and the checksum is the only test.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask {
    /** 下载地址 */
    public URL url;

    public DownloadRequest task;
    public DownloadTaskHelper helper;
    public File targetFile;//目标文件
    public File tempFile;//临时文件

    public DownloadTask(DownloadRequest task) {
        this.task = task;
        this.helper = new DownloadTaskHelper(task);
    }


    /**
     * 校验临时文件的大小及校验值：大小不符返回-18，校验通过返回-14，否则返回-15
     */
    public int verifyFile() {
        long fileLength = this.task.item.size;
        // The size is checked only when one is expected; e.g. an expected 1000 with 998 bytes on
        // disk gives -18 without hashing.
        if (0 != fileLength && fileLength != tempFile.length()) {
            return -18;
        }

        if (DownloadFileUtils.verifyChecksum(this.task.item.checksum, tempFile.getAbsolutePath()))
            return -14;
        else
            return -15;

    }

    /**
     * 获取已下载的文件大小。
     * 若文件大小不小于预期值，则返回0。同时删除已下载的文件。
     */
    public long getDownloadedLength() {
        if (tempFile.exists()) {
            long length = tempFile.length();
            if (0 != this.task.item.size && length >= this.task.item.size) {
                tempFile.delete();
                return 0;
            }
            return length;
        }
        return 0;
    }

    public RandomAccessFile openRandomAccess() throws FileNotFoundException {
        // Mode "rw" creates the temporary file when it does not exist, so writing can start on an
        // empty file or continue after existing bytes.
        return new RandomAccessFile(tempFile, "rw");
    }

    /**
     * 判断文件是否完成。
     * 目标文件存在、大小与预期相等（当存在文件大小预期值）且校验通过。
     */
    public boolean isFileComplete() {
        if (targetFile.exists()) {
            long fileLength = this.task.item.size;
            if (0 == fileLength || fileLength == targetFile.length()) {
                return DownloadFileUtils.verifyChecksum(
                        this.task.item.checksum, targetFile.getAbsolutePath()
                );
            }
        }
        return false;
    }

    /**
     * 判断缓存的文件是否完整。
     * 文件大小须和预计下载文件大小相同（当存在文件大小预期值），且文件须通过校验。
     */
    public boolean isTempFileComplete() {
        if (0 == this.task.item.size && TextUtils.isEmpty(this.task.item.checksum )) {
            return false;//无法判断是否存在。
        }
        if (tempFile.exists()) {
            long fileLength = this.task.item.size;
            if (0 == fileLength || fileLength == tempFile.length()) {
                return DownloadFileUtils.verifyChecksum(this.task.item.checksum, tempFile.getAbsolutePath());
            }
        }
        return false;
    }

    /** 校验响应状态码合法，并调整文件大小等值 */
    public boolean validateResponseRange(long contentSize,int responseCode){
        if (200 != responseCode && 206 != responseCode) {
            return false;
        }

        // A missing or non-positive content length accepts the response without any size check.
        if (contentSize > 0) {
            // A 206 body holds only the remaining bytes, so the part already on disk is added: 400
            // cached bytes plus a 600-byte range give 1000, which must match an expected size of
            // 1000.
            if(206 == responseCode) {//断点续传
                contentSize += tempFile.length();
            } else if (200 != responseCode) {
                contentSize = 0;
            }

            if (contentSize != 0 && 0 != this.task.item.size && contentSize != this.task.item.size) {
                //文件长度与预期不一致。
                return false;
            }

            // When no size was expected, the computed total becomes the expected size for later
            // checks such as verifyFile and getDownloadedLength.
            if(0 == this.task.item.size) {
                this.task.item.size = contentSize;
            }
        }
        return true;

    }

    public void prepareFiles() throws MalformedURLException {
        // Runs only once per task; later calls see a non-null url and leave the paths unchanged.
        if(null == url){
            this.url = new URL(this.task.item.url);

            // Without an explicit file name, the last segment of the URL path is used, e.g.
            // /files/app.apk gives app.apk.
            String filename = TextUtils.isEmpty(this.task.item.fileName) ?
                    new File(url.getFile()).getName() : this.task.item.fileName;

            //目标文件 dest folder +  file name
            this.targetFile = new File(this.task.storeDir,filename);
            //临时文件 dest folder + 由url生成的文件名
            this.tempFile = new File(this.task.storeDir,DownloadFileUtils.fileNameForUrl(this.task.item.url));

            //如果下载文件的目录不存在，创建下载文件的目录。
            if(!tempFile.getParentFile().exists()){
                tempFile.getParentFile().mkdirs();
            }

            //设置下载文件夹可写
            if(!tempFile.getParentFile().canWrite()){
                tempFile.getParentFile().setWritable(true);
            }

            //如果既没有开启缓存复用，也没有设置校验值，则直接删除已存在的文件
            if(!task.options.useCache && TextUtils.isEmpty(this.task.item.checksum)) {
                this.targetFile.delete();
                this.tempFile.delete();
            }
        }
    }
}
