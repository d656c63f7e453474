/*
 * Converts a ResourceOwner span context to and from a binary carrier. inject serializes trace id,
 * span id and baggage into a byte stream, then copies it into a carrier buffer of exactly that
 * size. extract rewinds the carrier buffer and reads the same layout back, checking each length
 * against the bytes that remain. Both directions require big-endian carrier buffers, matching the
 * byte order writeInt produces.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.opentracing.api.propagation.Binary;
import com.taobao.opentracing.impl.propagation.Codec;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

// Layout: trace id, span id, baggage count, then key/value pairs; every string is length-prefixed.
public class TraceContextCodec implements Codec<Binary>
{

   public static final Charset UTF8 = Charset.forName("UTF-8");

   // Reuses the given buffer when it is large enough.
   public final byte[] ensureCapacity(int paramInt, byte[] bArr)
   {
      if (paramInt <= bArr.length)
      {
         return bArr;
      }
      return new byte[paramInt];
   }

   @Override
   public ResourceOwner extract(Binary carrier)
   {
      int count;
      Map<String, String> baggageItems;
      String keySpanId;
      ByteBuffer extractionBuffer = carrier.extractionBuffer();
      ((Buffer) extractionBuffer).rewind();
      if (!extractionBuffer.order().equals(ByteOrder.BIG_ENDIAN))
      {
         throw new IllegalStateException("Carrier byte order must be big endian.");
      }

      int keyLen = readLength(extractionBuffer);
      byte[] buffer = new byte[keyLen];
      extractionBuffer.get(buffer, 0, buffer.length);
      String keyTraceId = new String(buffer, 0, keyLen, UTF8);

      count = readLength(extractionBuffer);
      buffer = new byte[count];
      extractionBuffer.get(buffer, 0, buffer.length);
      keySpanId = new String(buffer, 0, count, UTF8);

      count = extractionBuffer.getInt();
      // Each pair needs at least two 4-byte length prefixes, so a count above remaining/8 cannot
      // fit; with 20 bytes left, at most 2 pairs pass. A negative count also passes and is treated
      // like zero.
      if (count > extractionBuffer.remaining() / 8)
      {
         throw new IllegalStateException("Invalid baggage count in carrier.");
      }
      if (count > 0)
      {
         baggageItems = new HashMap<>(count);
         byte[] largeBuffer = new byte[32];
         // The two scratch arrays alternate roles: the key is read into one and the value into the
         // other, and an array grown for a long key becomes the value buffer. Strings are built
         // from explicit lengths, so stale bytes past them are ignored.
         for (int i = 0; i < count; i++)
         {
            keyLen = readLength(extractionBuffer);
            buffer = ensureCapacity(keyLen, largeBuffer);
            extractionBuffer.get(buffer, 0, keyLen);
            String keyBaggageItem = new String(buffer, 0, keyLen, UTF8);

            keyLen = readLength(extractionBuffer);
            largeBuffer = ensureCapacity(keyLen, buffer);
            extractionBuffer.get(largeBuffer, 0, keyLen);
            String valueBaggageItem = new String(largeBuffer, 0, keyLen, UTF8);

            baggageItems.put(keyBaggageItem, valueBaggageItem);
         }
      } else
      {
         baggageItems = null;
      }

      // Baggage is fully parsed first, so malformed baggage throws even when an id is empty; an
      // empty id gives null.
      if (TextUtils.isEmpty(keySpanId) || TextUtils.isEmpty(keyTraceId))
      {
         return null;
      }

      return new ResourceOwner(keyTraceId, keySpanId, baggageItems);
   }

   @Override
   public void inject(ResourceOwner spanContext, Binary carrier)
   {
      String baggageKey;
      ByteArrayOutputStream out = new ByteArrayOutputStream(64);

      baggageKey = spanContext.toTraceId();
      writeString(out, baggageKey);


      baggageKey = spanContext.toSpanId();
      writeString(out, baggageKey);

      // The written count must equal the number of entries iterated below, or extract reads the
      // pairs out of step.
      writeInt(out, spanContext.baggageSize());

      for (Map.Entry<String, String> item : spanContext.baggageItems())
      {
         writeBaggageItem(out, item.getKey(), item.getValue());
      }

      int idx = out.size();
      ByteBuffer buf = carrier.injectionBuffer(idx);
      if (!buf.order().equals(ByteOrder.BIG_ENDIAN))
      {
         throw new IllegalStateException("Carrier byte order must be big endian.");
      }
      buf.put(out.toByteArray(), 0, idx);
   }

   private static int readLength(ByteBuffer buffer)
   {
      int len = buffer.getInt();
      if (len < 0 || len > buffer.remaining())
      {
         throw new IllegalStateException("Invalid length in carrier.");
      }
      return len;
   }

   public final void writeInt(ByteArrayOutputStream out, int count)
   {
      // Big-endian, high byte first: 300 is written as 0x00, 0x00, 0x01, 0x2C, and write keeps
      // only the low 8 bits of each argument.
      byte b1 = (byte) (count >> 24);
      byte b2 = (byte) (count >> 16);
      byte b3 = (byte) (count >> 8);
      byte b4 = (byte) count;
      out.write(b1);
      out.write(b2);
      out.write(b3);
      out.write(b4);
   }

   public final void writeBaggageItem(ByteArrayOutputStream out, String prevItemKey, String itemValue)
   {
      byte[] key = prevItemKey.getBytes(UTF8);
      int len = key.length;
      writeInt(out, len);
      out.write(key, 0, len);

      byte[] value = itemValue.getBytes(UTF8);
      len = value.length;
      writeInt(out, len);
      out.write(value, 0, len);
   }

   public final void writeString(ByteArrayOutputStream out, String value)
   {
      byte[] bytes = value.getBytes(UTF8);
      int len = bytes.length;
      writeInt(out, len);
      out.write(bytes, 0, len);
   }
}
