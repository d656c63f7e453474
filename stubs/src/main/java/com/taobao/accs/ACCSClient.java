// Stand-in for the ACCS SDK client of one configuration tag. There is no push server: init opens a
// TCP connection to the configured in-app host ("host:port", here the loopback stand-in gateway)
// to learn whether the channel can be reached, tells the connect-state listeners, and closes it.
// bindApp and bindUser are answered locally; pushed data is handed in through deliver(), which
// starts the service the app registered for the data's service id.
package com.taobao.accs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.taobao.accs.base.AccsConnectStateListener;
import com.taobao.accs.base.TaoBaseService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ACCSClient {

    private static final Map<String, ACCSClient> CLIENTS = new HashMap<>();
    private static volatile int sEnvironment;

    private final String tag;
    private final List<AccsConnectStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile AccsClientConfig config;
    private volatile String boundUserId;
    private volatile IAppReceiver appReceiver;
    private volatile String channel;
    private volatile boolean connected;
    private volatile boolean reachable;
    private volatile TaoBaseService.ConnectInfo lastInfo;

    private ACCSClient(String tag) {
        this.tag = tag;
    }

    public static synchronized ACCSClient getAccsClient(String tag) {
        String key = tag == null ? "default" : tag;
        ACCSClient client = CLIENTS.get(key);
        if (client == null) {
            client = new ACCSClient(key);
            CLIENTS.put(key, client);
        }
        return client;
    }

    public static void setEnvironment(Context context, int env) {
        sEnvironment = env;
    }

    public static int getEnvironment() {
        return sEnvironment;
    }

    /** Configures the client of the config's tag and checks in the background that its host answers. */
    public static void init(Context context, AccsClientConfig config) throws AccsException {
        if (config == null) {
            throw new AccsException("config null");
        }
        final ACCSClient client = getAccsClient(config.getTag());
        client.config = config;
        Thread thread = new Thread(client::connect, "accs-connect-" + client.tag);
        thread.setDaemon(true);
        thread.start();
    }

    /** Tries the in-app host once; the listeners hear the outcome. */
    public void connect() {
        AccsClientConfig current = config;
        if (current == null) {
            return;
        }
        String host = current.getInappHost();
        TaoBaseService.ConnectInfo info = new TaoBaseService.ConnectInfo();
        info.host = host;
        info.isInapp = true;
        info.isCenterHost = true;
        int colon = host == null ? -1 : host.lastIndexOf(':');
        String name = colon > 0 ? host.substring(0, colon) : host;
        int port = 80;
        try {
            if (colon > 0) {
                port = Integer.parseInt(host.substring(colon + 1));
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(name, port), 2000);
            }
            info.connected = true;
        } catch (Exception e) {
            info.connected = false;
            info.errorCode = -1;
            info.errordetail = String.valueOf(e.getMessage());
        }
        connected = info.connected;
        reachable = info.connected;
        lastInfo = info;
        for (AccsConnectStateListener listener : listeners) {
            tell(listener, info);
        }
    }

    private static void tell(AccsConnectStateListener listener, TaoBaseService.ConnectInfo info) {
        try {
            if (info.connected) {
                listener.onConnected(info);
            } else {
                listener.onDisconnected(info);
            }
        } catch (Exception ignored) {
        }
    }

    /** A listener registered after the check has ended hears its outcome at once. */
    public void registerConnectStateListener(AccsConnectStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            TaoBaseService.ConnectInfo info = lastInfo;
            if (info != null) {
                tell(listener, info);
            }
        }
    }

    /** Binds the app to the channel; a client that was never initialised refuses (code 300). */
    public void bindApp(String channel, IAppReceiver receiver) {
        this.channel = channel;
        this.appReceiver = receiver;
        if (receiver != null) {
            receiver.onBindApp(config != null ? 200 : 300);
        }
    }

    public void bindUser(String userId) {
        boundUserId = userId;
        IAppReceiver receiver = appReceiver;
        if (receiver != null) {
            receiver.onBindUser(userId, 200);
        }
    }

    public void unbindUser() {
        boundUserId = null;
        IAppReceiver receiver = appReceiver;
        if (receiver != null) {
            receiver.onUnbindUser(200);
        }
    }

    public String getBoundUserId() {
        return boundUserId;
    }

    /** The service class registered (through the app receiver) for a service id, or null. */
    public String getServiceClass(String serviceId) {
        IAppReceiver receiver = appReceiver;
        Map<String, String> services = receiver == null ? null : receiver.getAllServices();
        return services == null ? null : services.get(serviceId);
    }

    /**
     * Data pushed on the channel for a service id: started as a data command on the service class
     * registered for it. False when no service is registered for the id.
     */
    public boolean deliver(Context context, String serviceId, String dataId, byte[] data,
                           Map<TaoBaseService.ExtHeaderType, String> extHeader) {
        String serviceClass = getServiceClass(serviceId);
        if (serviceClass == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), serviceClass));
        intent.putExtra(TaoBaseService.EXTRA_COMMAND, TaoBaseService.COMMAND_DATA);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("userId", boundUserId);
        intent.putExtra("dataId", dataId);
        intent.putExtra("data", data);
        intent.putExtra("fromPackage", context.getPackageName());
        AccsClientConfig current = config;
        intent.putExtra("fromHost", current == null ? null : current.getChannelHost());
        if (extHeader != null) {
            intent.putExtra("extHeader", new EnumMap<>(extHeader));
        }
        context.startService(intent);
        return true;
    }

    public boolean isAccsConnected() {
        return connected;
    }

    public boolean isNetworkReachable() {
        return reachable;
    }
}
