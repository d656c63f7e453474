package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnetra.work.aichat.SandboxChat;
import com.galnetra.work.home.WorkHomeStart;
import com.sun.net.httpserver.HttpServer;
import com.taobao.orange.OrangeConfig;
import com.taobao.zcache.ZCache;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J100, offline packages: in the started app, a new ZCache config from Orange starts the config,
 * package/rollback and merge work, and the merged package list reaches ZCache.
 */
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
        // consent is kept in the prefs PreferenceHelper caches in a static
        PreferenceHelper.resetCache();
        // WorkManager keeps its instance in statics that outlive the test
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void remoteConfigChangeInTheStartedAppRefreshesThePackages() throws Exception {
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

        // a validated network, as the package and rollback work wait for one; then the app's start
        SandboxChat.INSTANCE.onlineNetwork();
        WorkHomeStart.INSTANCE.freshProcess();
        WorkHomeStart.INSTANCE.launch();
        OrangeConfig.getInstance().setCustomConfig("zcache_gray", "{\"version\":2,\"configUrl\":\"" + configUrl + "\"}");

        long end = System.currentTimeMillis() + 20000;
        while (!ZCache.getPackages().contains("cart@3.0") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ZCache.getPackages().toString(), ZCache.getPackages().contains("cart@3.0"));
    }
}
