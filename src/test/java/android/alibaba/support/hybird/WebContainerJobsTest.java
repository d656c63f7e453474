/*
 * Exercises the hybrid web container through routes, the bridge and the activities it opens, with
 * Robolectric recording each activity start instead of running it. Page is a web view that keeps
 * every script sent into it, so a test calls callBridge with a callback id and then looks for that
 * id in the recorded scripts. await pumps the main looper until a condition holds or about five
 * seconds pass. startGateway starts a loopback gateway seeded with division data and points the
 * mtop client at it, for the tests whose bridge calls go over the network. The tabbed-page tests
 * share checkManifestIsTaken, which sends a two-page manifest to the XPage bridge and expects
 * success.
 */
package android.alibaba.support.hybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.alibaba.support.hybird.plugin.windvane.HybridWVImage;
import android.alibaba.support.hybird.xpage.XPageActivity;
import android.alibaba.support.hybird.xpage.XPageFragment;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.provider.MediaStore;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.webkit.ValueCallback;

import com.alibaba.android.early.ELTaskManager;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.intl.weex.early.ELConsumeImpl;
import com.alibaba.android.intl.weex.early.ELDownloadImpl;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.galnetra.android.app.activity.ActivityHybrid;
import com.galnetra.android.routes.AccioMainRouteProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.gateway.DivisionApi;
import stubs.gateway.GatewayServer;

/**
 * The web container: a web page opened inside the app by its route (J009), the common bridge a page
 * calls (J095, also its gateway calls), the image bridge's save (J097) and the tabbed page (J098).
 */
@RunWith(RobolectricTestRunner.class)
public class WebContainerJobsTest {

    /** A web page: what the bridge sends back into it. */
    static class Page extends WVUCWebView {
        /**
         * A thread-safe list, so await's condition and the assertions can read it while scripts
         * are being added, from whatever thread the bridge answers on.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round and stopping early once the condition holds. The final idle runs anything posted after
     * the last check. It does not fail on timeout; the caller's assertions catch that.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goToWebViewRouteOpensTheHybridPageWithTheAddress() throws Exception {
        // Registers the app's routes so the router can resolve the goToWebView address.
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The inner address is encoded so its own colon and slashes travel as one value of the url
        // parameter.
        RouteConfig.getInstance().getRouter().jumpPage(from,
                "enalibaba://goToWebView?url=" + Uri.encode("https://pages.example/help/contact.html"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ActivityHybrid.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityHybrid> controller = Robolectric.buildActivity(ActivityHybrid.class, intent).setup();
        try {
            ActivityHybrid page = controller.get();
            // Waits for both the current fragment and its web view; the cast assumes the fragment
            // is a FragmentHybridCommon.
            await(() -> page.mCurrentFragmentInterface != null
                    && ((FragmentHybridCommon) page.mCurrentFragmentInterface).getWebView() != null);
            FragmentHybridCommon fragment = (FragmentHybridCommon) page.mCurrentFragmentInterface;
            assertNotNull(fragment.getWebView());
            String shown = fragment.getWebView().getHybridCurrentUrl();
            // startsWith accepts parameters that may be appended after the requested address.
            assertTrue(shown, shown != null && shown.startsWith("https://pages.example/help/contact.html"));
        } finally {
            // Teardown runs in finally so the activity's lifecycle ends even when an assertion
            // fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void commonBridgeRoutesThePageAndAnswersIt() throws Exception {
        // Plugins are registered before callBridge so the "ALICommon" name resolves.
        HybridFacade.getInstance().registerPlugins();
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page(host);

        // "c1" is the callback id; the answer script must contain it quoted, which ties the answer
        // to this call.
        page.callBridge("ALICommon", "doRouter",
                "{\"url\":\"enalibaba://goToWebView?url=https%3A%2F%2Fpages.example%2Forder.html\"}", "c1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ActivityHybrid.class.getName(), opened.getComponent().getClassName());
        assertTrue(page.scripts.toString(), page.scripts.toString().contains("\"c1\""));

        // This call answers by setting the host activity's result, so the check is on the result
        // code, not on a script.
        page.callBridge("ALICommon", "onSubscribedCategoriesChanged", "{}", "c2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
    }

    @Test
    public void xPagePageOpensTheTabbedContainerWhichTakesItsManifest() throws Exception {
        HybridFacade.getInstance().registerPlugins();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The wx_xpage=true parameter is what sends this address to XPageActivity instead of
        // ActivityHybrid, as the next assertions check.
        HybridFacade.getInstance().openUrl(from, new HybridRequest("https://pages.example/app/tabs.html?wx_xpage=true"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(XPageActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<XPageActivity> controller = Robolectric.buildActivity(XPageActivity.class, intent).setup();
        try {
            checkManifestIsTaken(controller.get());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void xPageShowsOnePageForTheSelectedTab() throws Exception {
        HybridFacade.getInstance().registerPlugins();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HybridFacade.getInstance().openUrl(from, new HybridRequest("https://pages.example/app/tabs.html?wx_xpage=true"));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);

        ActivityController<XPageActivity> controller = Robolectric.buildActivity(XPageActivity.class, intent).setup();
        try {
            XPageActivity xPage = controller.get();
            checkManifestIsTaken(xPage);
            // Only XPageFragment instances are counted. The manifest lists two pages with
            // selected_index 0, yet exactly one page must exist, and it must not be hidden.
            List<Fragment> pages = new ArrayList<>();
            for (Fragment f : xPage.getSupportFragmentManager().getFragments()) {
                if (f instanceof XPageFragment) {
                    pages.add(f);
                }
            }
            assertEquals(1, pages.size());
            assertFalse(pages.get(0).isHidden());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void commonBridgeAddsACalendarNoticeAndAnswersSuccess() throws Exception {
        HybridFacade.getInstance().registerPlugins();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page(host);

        // endTime is 3,600,000 ms after beginTime, one hour.
        page.callBridge("ALICommon", "insertCalendarNotice", "{\"title\":\"Trade fair\",\"content\":\"Hall 3\","
                + "\"beginTime\":1767258000000,\"endTime\":1767261600000}", "k1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_INSERT, opened.getAction());
        // Exactly one answer script, for callback "k1", ending in the same ",true,false);" suffix
        // that the image-save test checks.
        assertEquals(1, page.scripts.size());
        assertTrue(page.scripts.get(0), page.scripts.get(0).contains("\"k1\"") && page.scripts.get(0).endsWith(",true,false);"));
    }

    private static void checkManifestIsTaken(XPageActivity xPage) throws Exception {
        // The current fragment must exist before enableXPage is sent. The Page is made on the
        // XPage activity's context but is not added to its views.
        await(() -> xPage.mCurrentFragmentInterface != null);
        Page page = new Page(xPage);
        page.callBridge("XPage", "enableXPage", "{\"manifest\":{\"bottom_navigation\":{\"key\":\"bottom\","
                + "\"url\":\"https://pages.example/app/tabbar.html\",\"selected_index\":0,\"height\":128},"
                + "\"pages\":[{\"key\":\"home\",\"url\":\"https://pages.example/app/home.html\",\"frames\":[{\"key\":\"home\","
                + "\"url\":\"https://pages.example/app/home.html\"}]},{\"key\":\"mine\",\"url\":\"https://pages.example/app/mine.html\","
                + "\"frames\":[{\"key\":\"mine\",\"url\":\"https://pages.example/app/mine.html\"}]}]}}", "x1");
        // Any answer stops the wait; the next check then requires the "x1" id and "success":true
        // in the recorded scripts.
        await(() -> !page.scripts.isEmpty());
        String answer = page.scripts.toString();
        assertTrue(answer, answer.contains("\"x1\"") && answer.contains("\"success\":true"));
    }

    /** The loopback gateway with the division store's United States and California, as the mtop client's domain. */
    private static GatewayServer startGateway() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port; getHost then gives the address used as the
        // client's domain and in image URLs.
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        DivisionApi divisions = gateway.api(DivisionApi.NAME);
        // The country and its division are seeded before the client starts, so the first request
        // already finds them.
        divisions.addCountry("US", "United States", "1", "USD");
        divisions.addDivision("US", "CA", "California");
        MtopRuntime runtime = new MtopRuntime();
        // onlineDomain is set before MtopClient.init so the client is created pointing at the
        // gateway.
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        return gateway;
    }

    @Test
    public void commonBridgeMtopAnswersEachRequestWithItsOwnParameters() throws Exception {
        GatewayServer gateway = startGateway();
        try {
            HybridFacade.getInstance().registerPlugins();
            // the early-loading handlers the container's start registers (BaseHybridTask)
            ELTaskManager.getInstance().registerDefaultConsumeHandler(new ELConsumeImpl());
            ELTaskManager.getInstance().registerDownloadHandler(new ELDownloadImpl());
            Page page = new Page(Robolectric.buildActivity(Activity.class).setup().get());

            // The second request is sent only after the first is answered, so scripts index 0 and
            // 1 line up with m1 and m2.
            page.callBridge("ALICommon", "mtop", "{\"apiName\":\"" + DivisionApi.NAME + "\",\"params\":{\"type\":\"COUNTRY\"}}", "m1");
            await(() -> page.scripts.size() == 1);
            page.callBridge("ALICommon", "mtop", "{\"apiName\":\"" + DivisionApi.NAME
                    + "\",\"params\":{\"type\":\"STATE\",\"divisionCode\":\"US\"}}", "m2");
            await(() -> page.scripts.size() == 2);

            assertTrue(page.scripts.toString(), page.scripts.get(0).contains("United States"));
            assertTrue(page.scripts.toString(), page.scripts.get(1).contains("California"));
        } finally {
            // The gateway is stopped in finally so its port is released even when an assertion
            // fails.
            gateway.stop();
        }
    }

    @Test
    public void imageBridgeSavesThePictureAtAWebAddress() throws Exception {
        GatewayServer gateway = startGateway();
        try {
            // registered by the container's start (HybridFacade.initInternal)
            WVPluginManager.registerPlugin("WVImage", HybridWVImage.class);
            // Granted before the save so the bridge's media permission check passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            Page page = new Page(Robolectric.buildActivity(Activity.class).setup().get());

            // The picture is fetched over plain HTTP from the gateway's own /flags/US.png path.
            page.callBridge("WVImage", "saveImage", "{\"url\":\"http://" + gateway.getHost() + "/flags/US.png\"}", "i1");
            await(() -> !page.scripts.isEmpty());

            assertTrue(page.scripts.toString(), page.scripts.get(0).contains("\"i1\"") && page.scripts.get(0).endsWith(",true,false);"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void fileInputsCameraChoiceWritesThroughTheAppsFileProvider() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // With this resolve info, the package manager finds an activity for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Intent> started = new ArrayList<>();
        // The context collects started intents instead of launching them, so the chooser intent
        // can be inspected directly.
        WebViewFileChooserDelegate chooser = new WebViewFileChooserDelegate(new WebViewFileChooserDelegate.FileChooserContext() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                started.add(intent);
            }

            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }
        });

        // No parameters are given, and the result callback does nothing; only the started intent
        // matters.
        chooser.showFileChooser(null, uris -> { }, null);

        // The first started intent is the chooser, and the first entry of its initial intents is
        // the camera capture intent.
        Intent capture = (Intent) started.get(0).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content uri that carries a write grant, so the camera app can
        // write the file.
        assertEquals("content", output.getScheme());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }
}
