/*
 * Compresses whole byte arrays with a ZstdStreamDeflater, collecting repeated compress and finish
 * output in a ByteArrayOutputStream through one reusable chunk buffer. Every method locks on this,
 * so the deflater and the shared buffer are used by one thread at a time. Checksum, dictionary and
 * level settings apply to later compress calls and are ignored after close.
 */
package unnamed;

import com.android.taobao.zstd.ZstdException;
import com.android.taobao.zstd.ZstdStreamDeflater;
import com.android.taobao.zstd.dict.ZstdCompressDict;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * 基于 ZstdStreamDeflater 的流式压缩器。
 */
public class ZstdStreamCompressor implements Closeable {

    /**
     * Sized once from compressBufferBound(0) and reused for every chunk of every call; each write
     * copies only the first n bytes the deflater reports.
     */
    public final byte[] buffer;
    public ZstdStreamDeflater deflater;

    public ZstdStreamCompressor() {
        this(3);
    }

    public ZstdStreamCompressor(int level) {
        deflater = new ZstdStreamDeflater(level);
        buffer = new byte[(int)ZstdStreamDeflater.compressBufferBound(0)];
    }

    public byte[] compress(final byte[] data) throws ZstdException, IOException {
        synchronized (this){
            int n;
            final byte[] result;

            // compress does not check deflater for null, so it must not be called after close.
            deflater.setInput(data);

            final ByteArrayOutputStream out =
                    new ByteArrayOutputStream();
            try {
                while (!deflater.allInputCompressed()) {
                    n = deflater.compress(buffer);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                    }
                }

                // Runs finish at least once and repeats while compressed data remains, so output
                // larger than buffer is drained over several calls.
                do {
                    n = deflater.finish(buffer, 0, buffer.length);
                    if (n > 0){
                        out.write(buffer, 0, n);
                    }
                }while (deflater.remainCompressedData());

                result = out.toByteArray();
            } catch (Throwable throwable) {
                // On failure the stream is closed and any error from closing is attached as
                // suppressed before the original throwable is rethrown.
                try {
                    out.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }

                throw throwable;
            }
            out.close();
            return result;
        }
    }

    /**
     * 启用或禁用校验
     *
     * @param isEnableChecksum 是否开启校验
     */
    public void setChecksum(boolean isEnableChecksum) {
        synchronized (this){
            if (deflater != null)
                deflater.setChecksum(isEnableChecksum);
        }
    }

    /**
     * 设置压缩字典。
     *
     * @param dict 构建的压缩字典
     */
    public void setDictionary(ZstdCompressDict dict) {
        synchronized (this){
            if (deflater != null)
                deflater.setDict(dict);
        }
    }

    @Override
    public void close() {
        // Setting deflater to null makes a second close a no-op and turns the setters into no-ops.
        synchronized(this) {
            if (deflater != null) {
                deflater.close();
                deflater = null;
            }
        }
    }

    /**
     * 主动加载或预处理指定的压缩字典。
     *
     * @param buff 字典字节
     */
    public void loadDict(byte[] buff) {
        synchronized(this) {
            if (deflater != null)
                deflater.loadDict(buff);
        }
    }

    /**
     * 设置压缩等级。
     *
     * @param level    压缩等级
     */
    public void setLevel(int level) {
        synchronized(this) {
            if (deflater != null)
                deflater.setLevel(level);
        }
    }
}
