/*
 * Serves a fixed byte array from a loopback HttpServer and saves pictures through
 * AssetHelper.load. Each test checks that the path handed to the listener holds those bytes and
 * that the shadow content resolver saw exactly one insert. The network case loads by url. The
 * phone case saves a cache-dir file twice under the same media id, and the count of 1 shows the
 * second save added no copy.
 */
package com.alibaba.im.common.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A chat picture saved to the gallery, from its url or from the phone: the listener is handed a file
 * that holds the picture, and the gallery gets one copy.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetHelperTest {
    private static final byte[] PICTURE = "picture bytes".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.jpg", exchange -> {
            // The response length is set to PICTURE.length, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, PICTURE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PICTURE);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.jpg";
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void gallerySaveFromTheNetworkHandsBackTheDownloadedPicture() throws Exception {
        String path = saveToGallery(MediaId.build("save", url, "m1"));

        assertArrayEquals(PICTURE, Files.readAllBytes(new File(path).toPath()));
        // A single insert statement means the gallery got exactly one entry.
        assertEquals(1, resolver().getInsertStatements().size());
    }

    @Test
    public void repeatGallerySaveOfAPictureTakenOnThePhoneHandsBackThePicture() throws Exception {
        File taken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        Files.write(taken.toPath(), PICTURE);
        // This first save creates the gallery entry; the repeat save below, with identical
        // arguments, is the one under test.
        saveToGallery(MediaId.build("save", taken.getPath(), "m2"));

        String path = saveToGallery(MediaId.build("save", taken.getPath(), "m2"));

        assertArrayEquals(PICTURE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, resolver().getInsertStatements().size());
    }

    private static ShadowContentResolver resolver() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /**
     * The path is collected in a one-element array because the anonymous listener cannot assign a
     * local variable. onFail turns any failure into an AssertionError. If onLoad has not run by
     * the time load returns, the method returns null and the caller's file read fails.
     */
    private static String saveToGallery(String mediaId) {
        String[] loaded = new String[1];
        AssetHelper.load(mediaId, true, null, new LoadListener() {
            @Override
            public void onLoad(String path) {
                loaded[0] = path;
            }

            @Override
            public void onFail(String error) {
                throw new AssertionError(error);
            }
        });
        return loaded[0];
    }
}
