package unnamed;

import android.net.Uri;
import android.os.IBinder;

import com.taobao.aranger.core.ipc.channel.a;
import com.taobao.aranger.core.ipc.channel.b;
import com.taobao.aranger.core.ipc.channel.c;

import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistry {

    public static final ConcurrentHashMap<Uri, b> CHANNELS_BY_URI = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<IBinder, a> CHANNELS_BY_BINDER = new ConcurrentHashMap<>();

    /**
     * One channel per binder. A null key makes ConcurrentHashMap throw. On a race, putIfAbsent
     * keeps the first stored channel, and the losing thread returns that stored channel.
     */
    public static a getBinderChannel(IBinder connector) {
        a channel = CHANNELS_BY_BINDER.get(connector);
        if (channel == null) {
            channel = new ClientServiceChannel(connector);
            a existing = CHANNELS_BY_BINDER.putIfAbsent(connector, channel);
            if (existing != null) channel = existing;
        }

        return channel;
    }

    /**
     * Same scheme as getBinderChannel, keyed by Uri.
     */
    public static b getUriChannel(Uri uri) {
        b channel = CHANNELS_BY_URI.get(uri);
        if (channel == null) {
            channel = new c(uri);
            b existing = CHANNELS_BY_URI.putIfAbsent(uri, channel);
            if (existing != null) channel = existing;
        }

        return channel;
    }
}
