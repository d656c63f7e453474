package com.galnetra.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.mtop.intf.MtopSetting;
import stubs.gateway.FlashRecognizerServer;
import stubs.gateway.GatewayServer;
import stubs.gateway.SpeechTokenApis;
import stubs.gateway.WorkApis;
import stubs.gateway.WsGateway;
import unnamed.PreferenceHelper;
import unnamed.SpeechGatewayConfig;
import unnamed.WsUrlBuilder;

/**
 * The start, as a phone does it: the Application named in the manifest, then the activity the
 * launcher intent resolves to; then, if the system property start.link is set, that link the way
 * an outside app sends it (ACTION_VIEW resolved through the manifest). Prints what is on screen
 * and writes app/target/start/*.png. tools/start runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private static GatewayServer gateway;
    private static WsGateway agentGateway;
    private static FlashRecognizerServer recognizer;

    @BeforeClass
    public static void startGateway() throws Exception {
        // before the Application is created: every mtop call goes to the stand-in gateway, whatever
        // domains the app's start (MtopClient.init) sets
        gateway = GatewayServer.withAllApis().start(0);
        MtopSetting.setGatewayHost(gateway.getHost());
        // the agent gateway's websockets, HTTP API and work APIs, on loopback too; the connector
        // sign-in pages' callbacks are on its host
        WorkApis work = new WorkApis(gateway);
        agentGateway = new WsGateway(gateway).start(0);
        WsUrlBuilder.INSTANCE.setGatewayHostSetting(agentGateway.getHost());
        work.setAgentHost(agentGateway.getHost());
        // voice input's token calls and its recognizer
        recognizer = new FlashRecognizerServer(SpeechTokenApis.registerAll(gateway)).start();
        SpeechGatewayConfig.INSTANCE.setEndpointSetting(recognizer.url());
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        SpeechGatewayConfig.INSTANCE.setEndpointSetting(null);
        recognizer.stop();
        MtopSetting.setGatewayHost(null);
        agentGateway.stop();
        gateway.stop();
        // consent is kept in the prefs PreferenceHelper caches in a static: the next test starts at the gate again
        PreferenceHelper.resetCache();
        // the boot's WorkManager (from the application's Configuration.Provider) lives in statics
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void launcherStartsFromTheManifest() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // as a phone names the main process: after the package (WorkManager schedules only there)
        application.getApplicationInfo().processName = application.getPackageName();
        PackageManager pm = application.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        ResolveInfo launcher = pm.resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        System.out.println("[start] application " + application.getClass().getName());
        System.out.println("[start] launcher " + launcher.activityInfo.name);

        launch.setClassName(application, launcher.activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller = Robolectric
                .buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup();
        idle();
        Activity top = controller.get();
        answerConsent(top);
        // agreeing starts the app and recreates the launcher activity, now with its pages
        top = followStarts(controller.get());
        show("start", top);
        assertEquals(AccioApplication.class, application.getClass());
        // past the privacy gate the application's start ran the boot
        assertTrue(SourcingBase.getInstance().getRuntimeContext().isBootFinish());
        // J080: the same start set up the Work module (runtime and services) the other modules use
        assertTrue(com.galnetra.work.runtime.AccioWorkRuntime.INSTANCE.isStarted());
        // J014: past the gate the CN SDKs start; the traffic center's device look-up asks Umeng for the OAID
        long umengDeadline = System.currentTimeMillis() + 10_000;
        while (!com.umeng.commonsdk.UMConfigure.isInit() && System.currentTimeMillis() < umengDeadline) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(com.umeng.commonsdk.UMConfigure.isInit());
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);
        assertTrue(MainActivity.MAIN_ACTIVITY_ALIVE);
        assertTrue(controller.get().findViewById(R.id.main_tab_home).isShown());
        // every call of the boot reached the stand-in gateway
        System.out.println("[start] gateway answered " + new java.util.TreeSet<>(gateway.answered()));
        assertTrue(gateway.answered().contains(stubs.gateway.RecommendCurrencyApi.NAME));

        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(application.getPackageName());
            List<ResolveInfo> targets = pm.queryIntentActivities(view, 0);
            assertTrue("no activity takes " + link, !targets.isEmpty());
            String target = targets.get(0).activityInfo.name;
            System.out.println("[start] link " + link + " -> " + target);
            view.setClassName(application, target);
            Activity receiver;
            if (target.equals(controller.get().getClass().getName())) {
                // singleTask and running: the link arrives as a new intent
                controller.newIntent(view);
                receiver = controller.get();
            } else {
                receiver = Robolectric.buildActivity(
                        Class.forName(target).asSubclass(Activity.class), view).setup().get();
            }
            idle();
            show("link", followStarts(receiver));
        }
    }

    /** The CN privacy gate asks first: the user agrees, as the start's user would. */
    private static void answerConsent(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            show("consent", activity);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** Builds each activity the current one starts (routes go through trampolines). */
    private static Activity followStarts(Activity top) throws Exception {
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("[start] started " + next.getComponent().getClassName()
                    + (next.getData() != null ? " " + next.getData() : ""));
            Activity started = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            idle();
            if (!started.isFinishing()) {
                top = started;
            } else {
                Intent after = shadowOf(started).getNextStartedActivity();
                if (after == null) {
                    break;
                }
                shadowOf(top).getNextStartedActivity();
                top = Robolectric.buildActivity(
                        Class.forName(after.getComponent().getClassName()).asSubclass(Activity.class), after)
                        .setup().get();
                idle();
            }
        }
        return top;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible texts and ids of the screen (and a showing dialog) and writes a PNG. */
    private static void show(String name, Activity activity) throws Exception {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        System.out.println("[" + name + "] screen " + activity.getClass().getName());
        for (View root : roots) {
            print(root, "  ");
        }
        View base = roots.get(0);
        int width = Math.max(base.getWidth(), 1);
        int height = Math.max(base.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            // a window fills the screen in each dimension its layout asks to match (a bottom sheet's width), as on a phone
            android.view.ViewGroup.LayoutParams params = root == base
                    ? new android.view.ViewGroup.LayoutParams(-1, -1) : root.getLayoutParams();
            boolean matchWidth = params != null && params.width == android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            boolean matchHeight = params != null && params.height == android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, matchWidth ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, matchHeight ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            int save = canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[" + name + "] png " + out.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + id
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (id.isEmpty() && text == null ? "" : "  "));
            }
        }
    }
}
