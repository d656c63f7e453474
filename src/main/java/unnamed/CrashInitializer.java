/*
 * Sets up two crash-reporting paths at app start. initCrashSdk, which init forwards to, builds a
 * config object and a parameter object from the app id and the native-crash flag. It starts
 * NirvanaCrash with them and then registers a log inspector and an exception-ignore filter.
 * setupCrashApi separately creates the CrashApi instance and attaches build metadata, an optional
 * detector name and a dependency list as header fields. It then hooks RecyclerViewExtended so that
 * list crash traces also reach a header. The two methods share no state in this code.
 */
package unnamed;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.android.intl.crash.CrashInspectorManager;
import com.alibaba.android.intl.crash.CrashParameter;
import com.alibaba.android.intl.crash.NirvanaCrash;
import com.alibaba.android.sourcingbase.utils.XposedDetector;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.motu.crashreporter.CatcherGetterHelper;
import com.uc.crashsdk.export.CrashApi;

public class CrashInitializer {

  /**
   * Entry point that forwards the application, id and native-catch flag to initCrashSdk.
   */
  public static void init(Application application, long appid, boolean catchNative, String appKey) {
    initCrashSdk(application, appid, catchNative);
  }

  public static void setupCrashApi(Application application) {
    // The instance is created here and then fetched with getInstance on the next line, so every
    // header call below acts on it.
    CrashApi.createInstanceEx(application, "acciocom", true);
    CrashApi crashApi = CrashApi.getInstance();

    // These build headers are constant strings in the code, not values read at runtime.
    crashApi.addHeaderInfo("mtl_build_time", "2026-11-10 11:05:20:614");
    crashApi.addHeaderInfo("git_branch", "release/1.47.0");
    crashApi.addHeaderInfo("git_user", "builduser");
    crashApi.addHeaderInfo("commit_id", "d655b2a");
    crashApi.addHeaderInfo("mtl_build_id", "104152559");
    String xposedName = XposedDetector.getCurrentXposedName();
    // The name header is added only when the detector returns a non-null, non-empty name, so
    // reports from other devices carry no xpname key at all.
    if (!TextUtils.isEmpty(xposedName)) {
      crashApi.addHeaderInfo("xpname", xposedName);
    }

    // The whole dependency list travels as one header value, one name:version pair per line
    // separated by newline characters.
    crashApi.addHeaderInfo("SUBVERSION", "fastjson:1.1.76.android_noneautotype\nutdid4all:2.3.5.4-compliance\ntaobao_tlog:3.3.2.0\ntlog_protocol:3.0.0.31\ntlog_message_accs:3.1.1.0\ntlog_uploader_arup:3.1.0.6\nAliHALogEngine:2.1.1.1-exclude-zstd\ntlog_adapter:3.2.0.2\nuploader_export:3.1.4.8\nuploader_implement:3.1.4.8\nuploader_portal:3.1.4.8\napreferences:0.1.2\napplicationmonitor:2.8.12.1-aidc\napplication_common:2.3.4.1-aidc\nalihadeviceevaluator:1.0.3.16\nTBSpeedSDK:1.3.1.163\napplicationmonitor_impl:2.20.25.3-aidc\napplicationmonitor_compose:2.14.15.1-aidc\napplicationmonitor_interface:2.5.4.1-aidc\napplicationmonitor_runtime:0.1.4.1-aidc\nphenix_lifecycle_sdk:1.0.1.1\nnetwork_lifecycle:1.0.1.10\nfulltrace:1.0.3.13\ndatahub:1.0.0.25\ntbrest:1.1.0.40\nAliSourcingMemberBase:4.1.2.430\nDataPhant:1.1.1.20\nAliSourcingABTest:4.1.1.1\nAliSourcingABTestBase:4.1.1.1\nAccioMember:1.0.0.788\nAliSourcingBaseModule:4.2.2.133\nAliSourcingHybridBase:4.1.2.114\nAliSourcingHybrid:4.1.4.87\nAliSupplierContainer:4.1.1.13\nThalloFileTransport:4.1.1.1\nThalloFileTransportBase:4.1.1.1\nAliSourcingAccsBase:4.1.2.1\nAliSourcingAccs:4.1.3.0\nNirvanaCoreBus:4.1.3.8\nNirvanaCache:4.1.1.2\nNirvanaCoreAnnotation:4.1.2.3\nNirvanaCoreNetwork:4.1.2.44\nNirvanaSecurity:4.1.1.1\nNirvanaCoreImageLoader:4.1.3.9\nNirvanaExtGraph:4.2.3.2\nAccioDPL:1.0.0.352\nAccioSpeechRecognizer:1.0.33\nNirvanaCoreDPL:4.1.3.1\nNirvanaCoreAsync:4.1.2.1\nsecurityguardsdk:6.8.260801-preInstall\nsecuritybody:6.7.250301-preInstall\ncompatible:6.5.9-preInstall\nsecurityguardaccsadapter:2.2.0\nsgmiddletier:6.7.250301-preInstall\nAliSourcingSupport:4.2.3.77\nNirvanaToastCompat:4.1.2.7\nAliSourcingTrack:4.1.1.4\nAliSourcingTrackBase:4.1.2.3\nAliSourcingRateBase:4.1.1.3\nAccioHermesBase:1.0.0.2\nAccioHermes:1.0.0.108\nAccioImCommon:1.0.0.37\nNirvanaUtils:4.1.2.6\nNirvanaCacheFile:4.1.1.2\nAccioDebugTools:1.0.0.22\nAliSourcingImageBase:4.1.3.8\nAliSourcingImage:1.8.7.8\nAliSourcingNotification:4.1.1.9\nAliSourcingNotificationBase:4.1.1.1\nAccioRateAndroid:1.0.8\nAliSourcingI18NBase:4.2.0.3\nAliSourcingI18N:4.1.3.34\nAliSourcingAttachManager:4.1.2.1\nAliSourcingAttachManagerBase:4.1.1.1\nAccioHomeAndroid:1.0.0.628\nAccioWorkAndroid:0.2.69\nAccioWorkAndroidSdk:0.1.291\nNirvanaVvResolver:4.21.1.2\nNirvanaFreeBlock:4.1.1.48\nNirvanaOrange:4.1.3.2\nAliSourcingTeldrassilBase:4.1.1.2\nNirvanaExtParallels:4.1.2.0\nAliSourcingMsgBoxBase:4.1.1.2\nAccioMsgBoxAndroid:1.0.0.20\nAliSourcingScanSdk:4.1.2.7\nNirvanaCrash:4.2.1.10-16kb\nNirvanaDevice:4.1.2.10\nNirvanaHttpCache:4.1.1.1\nNirvanaCoreVlayout:2.1.2.0\nNirvanaCoreCompat:1.1.1.2\nAliSourcingMedia:3.2.2.130\ndinamic:3.10.5.0\nAliSourcingPrivacyBase:1.1.1.2\nAccioHermesMedia:1.0.0.8\nAccioHermesMediaBase:1.0.0.2\nAccioTrafficCenterBase:1.0.4\nAccioTrafficCenter:1.0.53\nAccioProductAndroid:1.0.141\nAccioProductBaseAndroid:1.0.18\n");
    // The anonymous callback captures the local crashApi. Each time RecyclerViewExtended logs a
    // crash, the header value is read from the static sCrashIssueTrace at that moment rather than
    // taken from the content argument.
    RecyclerViewExtended.setOnRecyclerViewThrowable(new RecyclerViewExtended.OnRecyclerViewThrowable() {
      @Override
      public void onLogCrash(String content) {
        crashApi.addHeaderInfo("CrashRecyclerViewExtended", RecyclerViewExtended.sCrashIssueTrace);
      }
    });
  }

  public static void initCrashSdk(Application application, long appId, boolean catchNative) {
    // CrashConfig receives the numeric app id as text; for example, 12345 becomes "12345".
    CrashConfig config = new CrashConfig(String.valueOf(appId), catchNative);
    CrashParameter option = new CrashParameter("YOUR_APP_KEY", "1.47.0", catchNative, "104152559", false, "10000007134959200");
    // The flag is passed to the constructor and also assigned to the field, so
    // enableCatchNativeException always matches catchNative whatever the constructor does with it.
    option.enableCatchNativeException = catchNative;
    NirvanaCrash.initCrash(application, option, config);

    // The inspector and the ignore filter are registered only after NirvanaCrash.initCrash has
    // been given the option and config.
    CrashInspectorManager.getInstance().addInspector(new CrashLogInspector());

    CatcherGetterHelper.addExceptionIgnore(new IgnoredExceptionFilter());
  }

}
