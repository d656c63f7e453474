/*
 * generateId returns an empty string when a79.b() is false; otherwise the parts are joined with no
 * separator, the hash always 16 characters and the sequence 4 digits.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.login4android.api.Login;
import com.ut.device.UTDevice;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds request ids from the current time, a user or device hash and a rolling sequence number.
 */
public class RequestIdGenerator {
    public static AtomicInteger counter = new AtomicInteger(1000);

    public String generateId(Context context) {
        if (!a79.b()) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(System.currentTimeMillis());
            sb.append(buildDeviceHash(context));
            sb.append(nextSequence());
            return sb.toString();
        }
    }

    /**
     * Lock-free increment: the counter starts at 1000, so the first id gets 1001; it climbs to
     * 9001 and the value after 9001 is 1000, and a lost compareAndSet race retries.
     */
    public final int nextSequence() {
        do {
            int i = counter.get();
            int newValue = 1000;
            if (i <= 9000) newValue = i + 1;
            if (counter.compareAndSet(i, newValue)) return newValue;
        } while (true);
    }

    public final String buildDeviceHash(Context context) {
        if (context == null) return "0000000000000000";
        String uid = Login.getUserId();
        // A numeric user id becomes hex left-padded with zeros to 16 characters, e.g. 255 gives
        // fourteen zeros then ff; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(uid)) {
            String uidHex = Long.toHexString(Long.parseLong(uid));
            return ("0000000000000000").substring(0, 16 - uidHex.length()) + uidHex;
        }
        String hash = "";
        String id = UTDevice.getUtdid(context);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(id.getBytes());
            byte[] digest = md.digest();
            hash = toHex(digest);
        } catch (Throwable e) {
            // ignore
        }
        // The uppercase 32-character MD5 hex of the device id is cut to its middle 16; any
        // failure, including a null id, leaves it empty and gives 16 zeros.
        if (hash.length() >= 25) {
            hash = hash.substring(8, 24);
        } else {
            hash = "0000000000000000";
        }
        return hash;
    }

    public final String toHex(byte b[]) {
        char hexDigit[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] hex = new char[2 * b.length];
        int index = 0;

        for (byte b0 : b) {
            int v = b0 & 0xFF;
            hex[index++] = hexDigit[v >>> 4];
            hex[index++] = hexDigit[v & 0xF];
        }
        return new String(hex);
    }
}
