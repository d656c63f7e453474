package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;
import com.taobao.orange.OrangeConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Offline packages: the ZCache config from Orange starts the config, package/rollback and merge work. */
@RunWith(RobolectricTestRunner.class)
public class ZCacheRefreshTest {

    private HttpServer server;

    // also before: a fresh process has no WorkManager, but an earlier test class's boot (one JVM
    // hosts many app processes) may have left one from the application's Configuration.Provider
    @Before
    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // WorkManager keeps its instance in statics that outlive the test
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void orangeConfigLeadsToTheMergedPackageList() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = "{\"packages\":{\"home\":\"1.2\",\"cart\":\"3.0\"},\"rollback\":{\"home\":\"1.1\"}}"
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/zconfig/app.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String configUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/zconfig/app.json";

        Context context = RuntimeEnvironment.getApplication();
        // a validated network, as the package and rollback work wait for one
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // this process runs the work (its name differs from the package name here)
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName())
                .setExecutor(Executors.newSingleThreadExecutor()).build());
        OrangeConfig.getInstance().setCustomConfig("zcache_gray", "{\"version\":1,\"configUrl\":\"" + configUrl + "\"}");

        AtomicReference<List<String>> merged = new AtomicReference<>();
        AscZCacheWorkManager.getInstance().init(context, merged::set);

        long end = System.currentTimeMillis() + 20000;
        while (merged.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(merged.get());
        assertTrue(merged.get().toString(), merged.get().contains("cart@3.0"));
    }
}
