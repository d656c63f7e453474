package com.galnetra.android.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.galnetra.cn.android.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "accioCNPlay";

  public static final int VERSION_CODE = 14700;

  public static final String VERSION_NAME = "1.47.0";

  public static final String GIT_CURRENT_USER = "build-user";

  public static final String GIT_BRANCH = "release/1.47.0";

  public static final String SHORT_COMMITID = "d655b2a";

  public static final String MUPP_BUILD_TIME = "2026-11-10 11:05:20:614";

  public static final String MUPP_BUILD_ID = "104152559";

  public static final boolean IS_AAB = false;

  public static final boolean forceExcludePhenix = true;

  public static final boolean enableClassModifier = true;

  public static final String SUBVERSION = "fastjson:1.1.76.android_noneautotype\nutdid4all:2.3.5.4-compliance\ntaobao_tlog:3.3.2.0\ntlog_protocol:3.0.0.31\ntlog_message_accs:3.1.1.0\ntlog_uploader_arup:3.1.0.6\nAliHALogEngine:2.1.1.1-exclude-zstd\ntlog_adapter:3.2.0.2\nuploader_export:3.1.4.8\nuploader_implement:3.1.4.8\nuploader_portal:3.1.4.8\napreferences:0.1.2\napplicationmonitor:2.8.12.1-aidc\napplication_common:2.3.4.1-aidc\nalihadeviceevaluator:1.0.3.16\nTBSpeedSDK:1.3.1.163\napplicationmonitor_impl:2.20.25.3-aidc\napplicationmonitor_compose:2.14.15.1-aidc\napplicationmonitor_interface:2.5.4.1-aidc\napplicationmonitor_runtime:0.1.4.1-aidc\nphenix_lifecycle_sdk:1.0.1.1\nnetwork_lifecycle:1.0.1.10\nfulltrace:1.0.3.13\ndatahub:1.0.0.25\ntbrest:1.1.0.40\nAliSourcingMemberBase:4.1.2.430\nDataPhant:1.1.1.20\nAliSourcingABTest:4.1.1.1\nAliSourcingABTestBase:4.1.1.1\nAccioMember:1.0.0.788\nAliSourcingBaseModule:4.2.2.133\nAliSourcingHybridBase:4.1.2.114\nAliSourcingHybrid:4.1.4.87\nAliSupplierContainer:4.1.1.13\nThalloFileTransport:4.1.1.1\nThalloFileTransportBase:4.1.1.1\nAliSourcingAccsBase:4.1.2.1\nAliSourcingAccs:4.1.3.0\nNirvanaCoreBus:4.1.3.8\nNirvanaCache:4.1.1.2\nNirvanaCoreAnnotation:4.1.2.3\nNirvanaCoreNetwork:4.1.2.44\nNirvanaSecurity:4.1.1.1\nNirvanaCoreImageLoader:4.1.3.9\nNirvanaExtGraph:4.2.3.2\nAccioDPL:1.0.0.352\nAccioSpeechRecognizer:1.0.33\nNirvanaCoreDPL:4.1.3.1\nNirvanaCoreAsync:4.1.2.1\nsecurityguardsdk:6.8.260801-preInstall\nsecuritybody:6.7.250301-preInstall\ncompatible:6.5.9-preInstall\nsecurityguardaccsadapter:2.2.0\nsgmiddletier:6.7.250301-preInstall\nAliSourcingSupport:4.2.3.77\nNirvanaToastCompat:4.1.2.7\nAliSourcingTrack:4.1.1.4\nAliSourcingTrackBase:4.1.2.3\nAliSourcingRateBase:4.1.1.3\nAccioHermesBase:1.0.0.2\nAccioHermes:1.0.0.108\nAccioImCommon:1.0.0.37\nNirvanaUtils:4.1.2.6\nNirvanaCacheFile:4.1.1.2\nAccioDebugTools:1.0.0.22\nAliSourcingImageBase:4.1.3.8\nAliSourcingImage:1.8.7.8\nAliSourcingNotification:4.1.1.9\nAliSourcingNotificationBase:4.1.1.1\nAccioRateAndroid:1.0.8\nAliSourcingI18NBase:4.2.0.3\nAliSourcingI18N:4.1.3.34\nAliSourcingAttachManager:4.1.2.1\nAliSourcingAttachManagerBase:4.1.1.1\nAccioHomeAndroid:1.0.0.628\nAccioWorkAndroid:0.2.69\nAccioWorkAndroidSdk:0.1.291\nNirvanaVvResolver:4.21.1.2\nNirvanaFreeBlock:4.1.1.48\nNirvanaOrange:4.1.3.2\nAliSourcingTeldrassilBase:4.1.1.2\nNirvanaExtParallels:4.1.2.0\nAliSourcingMsgBoxBase:4.1.1.2\nAccioMsgBoxAndroid:1.0.0.20\nAliSourcingScanSdk:4.1.2.7\nNirvanaCrash:4.2.1.10-16kb\nNirvanaDevice:4.1.2.10\nNirvanaHttpCache:4.1.1.1\nNirvanaCoreVlayout:2.1.2.0\nNirvanaCoreCompat:1.1.1.2\nAliSourcingMedia:3.2.2.130\ndinamic:3.10.5.0\nAliSourcingPrivacyBase:1.1.1.2\nAccioHermesMedia:1.0.0.8\nAccioHermesMediaBase:1.0.0.2\nAccioTrafficCenterBase:1.0.4\nAccioTrafficCenter:1.0.53\nAccioProductAndroid:1.0.141\nAccioProductBaseAndroid:1.0.18\n";

  public static final boolean MONKEY_ENABLE = false;

  public static final boolean HTTPS_HOOK_ENABLE = false;

  public static final String MTOP_APP_KEY = "YOUR_MTOP_APP_KEY";

  public static final String FLAVOR_app = "accioCN";

  public static final String FLAVOR_channel = "play";

  public static final String META_CHANNEL = "10000007134959200";
}
