/*
 * Turns a page response body into a cached page snapshot. Three entry points lead to
 * doSaveSnapshot: one joins body chunks into a single byte array on a background job, one passes a
 * ready byte array to a background job, and one runs on the caller's thread. doSaveSnapshot
 * decodes the bytes as UTF-8, reads the page version and timestamp from the snapshot, and asks
 * PageIndexManager for an updated index. Only when all of these succeed does it inject the script
 * into the body and store the snapshot in SSRPageSnapshotCache. Failures are logged rather than
 * thrown.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public class SnapshotSaver {
    public static final String TAG = "SnapshotUpdateHandler";
    /**
     * The placeholders are, in order, the page version, the timestamp and the url; the timestamp
     * is left unquoted so the script sees a number.
     */
    public static final String SNAPSHOT_SCRIPT_TEMPLATE = "<script type='text/javascript'>window.SSRPageSnapInfo={pageVersion:'%s',pageVersionTimeStamp:%s,url:'%s'};</script>";

    public static void saveSnapshotFromChunks(String str, SSRPageIndex sSRPageIndex, Map<String, List<String>> map, List<BodyChunk> list) {
        TaskFactory.forJob(() -> {
            SSRPageLogUtil.d(TAG, "convert byteArrayList to byte[]");
            // The buffer starts at 8192 bytes and grows as needed, and the order of chunks in the
            // list becomes the order of the bytes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
            for (BodyChunk chunk : list) {
                chunk.writeTo(byteArrayOutputStream);
            }
            doSaveSnapshot(str, sSRPageIndex, map, byteArrayOutputStream.toByteArray());
            return null;
        }).fireAsync();
    }

    public static void saveSnapshotBytesAsync(String str, SSRPageIndex sSRPageIndex, Map<String, List<String>> map, byte[] bArr) {
        TaskFactory.forJob(() -> {
            doSaveSnapshot(str, sSRPageIndex, map, bArr);
            return null;
        }).fireAsync();
    }

    public static void saveSnapshotBytes(String str, SSRPageIndex sSRPageIndex, Map<String, List<String>> map, byte[] bArr) {
        doSaveSnapshot(str, sSRPageIndex, map, bArr);
    }

    public static void doSaveSnapshot(String url, SSRPageIndex sSRPageIndex, Map<String, List<String>> map, byte[] bytes) {
        try {
            SSRPageLogUtil.d(TAG, "start to save snapshot for " + url);
            // A null body, or one whose length is at or below the configured minimum, skips the
            // save and goes on to the ignore log below.
            if (bytes != null && bytes.length > UcWebViewConfig.getInstance().getSnapshotMinBodySize()) {
                SSRPageSnapshot sSRPageSnapshot = new SSRPageSnapshot(map, new String(bytes, "utf-8"),url);
                String headPageVersion = sSRPageSnapshot.getHeadPageVersion();
                long headPageVersionTimestamp = sSRPageSnapshot.getHeadPageVersionTimestamp();
                SSRPageLogUtil.d(TAG, "pageVersion:" + headPageVersion + ", pageVersionStamp:" + headPageVersionTimestamp);
                // Saving needs both a non-empty version and a positive timestamp; without them
                // nothing is stored, and the end log still runs.
                if (TextUtils.isEmpty(headPageVersion) || headPageVersionTimestamp <= 0) {
                    SSRPageLogUtil.d(TAG, "invalid pageVersion or pageVersionStamp");
                } else {
                    SSRPageIndex updatePageIndex = PageIndexManager.getInstance().updatePageIndex(sSRPageIndex, headPageVersion, headPageVersionTimestamp);
                    // A null index leaves nothing to store the snapshot under, so the snapshot is
                    // dropped.
                    if (updatePageIndex == null) {
                        SSRPageLogUtil.d(TAG, "save snapshot failed: targetIndex is not invalid");
                    } else {
                        sSRPageSnapshot.injectSnapshotJsIntoBody();
                        SSRPageSnapshotCache.getInstance().putSnapshot(updatePageIndex, sSRPageSnapshot);
                        SSRPageLogUtil.d(TAG, "save snapshot success");
                    }
                }
                SSRPageLogUtil.d(TAG, "end to save snapshot");
                return;
            }
            SSRPageLogUtil.d(TAG, "snapshot size is smaller than 10kb, just ignore");
        } catch (Exception e) {
            SSRPageLogUtil.e(TAG, e.toString());
        }
    }
}
