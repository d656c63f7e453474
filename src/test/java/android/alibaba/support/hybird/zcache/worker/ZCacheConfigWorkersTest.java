/*
 * Serves one fixed JSON config document from a loopback HTTP server and runs two worker classes
 * directly, passing the document's URL as input and reading their output data. A new server starts
 * before each test and stops after it, so each test gets its own port and URL. The package worker
 * is expected to copy the "packages" object into "packageConfig", and the rollback worker to copy
 * "rollback" into "rollbackConfig". Input without a URL makes the work fail. A URL the server has
 * no handler for still succeeds, but without the output key.
 */
package android.alibaba.support.hybird.zcache.worker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline-package refresh: the package and rollback lists are read from the config document. */
@RunWith(RobolectricTestRunner.class)
public class ZCacheConfigWorkersTest {

    private HttpServer server;
    private String configUrl;

    @Before
    public void serveConfig() throws Exception {
        // Port 0 lets the system pick any free port, and backlog 0 takes the system default;
        // binding to the loopback address keeps the server local to the test machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = "{\"packages\":{\"home\":\"1.2\",\"cart\":\"3.0\"},\"rollback\":{\"home\":\"1.1\"}}"
                .getBytes(StandardCharsets.UTF_8);
        // Every request on this path gets the same body. The length goes into sendResponseHeaders
        // before the body is written, because the headers must be sent first, and close ends the
        // exchange.
        server.createContext("/zconfig/app.json", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL is built from the bound address because the real port is known only after
        // binding.
        configUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/zconfig/app.json";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds WorkerParameters by hand with run attempt 1 and no tags, then creates the worker
     * through its (Context, WorkerParameters) constructor. It waits at most 20 seconds for
     * startWork's future, and a timeout throws and fails the test.
     */
    private ListenableWorker.Result run(Class<? extends AscWorker> workerClass, Data input) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        AscWorker worker = workerClass.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
        return worker.startWork().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void packageAndRollbackListsComeFromTheConfigDocument() throws Exception {
        Data input = new Data.Builder().putString("zcacheConfig", configUrl).build();
        ListenableWorker.Result packages = run(PackageConfigWorker.class, input);
        ListenableWorker.Result rollback = run(RollbackConfigWorker.class, input);
        // The cast throws ClassCastException, and so fails the test, if the worker returned
        // failure or retry instead of success.
        JSONObject packageConfig = new JSONObject(((ListenableWorker.Result.Success) packages).getOutputData().getString("packageConfig"));
        assertEquals("1.2", packageConfig.getString("home"));
        assertEquals("3.0", packageConfig.getString("cart"));
        // The rollback output is compared as an exact string, so key order and spacing in the
        // worker's output matter here.
        assertEquals("{\"home\":\"1.1\"}", ((ListenableWorker.Result.Success) rollback).getOutputData().getString("rollbackConfig"));
    }

    @Test
    public void workFailsWithoutAConfigUrlAndSucceedsEmptyForAnUnreadableOne() throws Exception {
        // Data.EMPTY carries no "zcacheConfig" key, and the result must equal a plain failure with
        // no output.
        assertEquals(ListenableWorker.Result.failure(), run(PackageConfigWorker.class, Data.EMPTY));
        // Points to a path the server has no context for, so the fetch gets an error status
        // instead of the document.
        Data missing = new Data.Builder().putString("zcacheConfig", configUrl.replace("/zconfig/app.json", "/other.json")).build();
        ListenableWorker.Result result = run(RollbackConfigWorker.class, missing);
        // Reading the config failed, but the work still counts as a success; only the output key
        // is absent.
        assertEquals(null, ((ListenableWorker.Result.Success) result).getOutputData().getString("rollbackConfig"));
    }
}
