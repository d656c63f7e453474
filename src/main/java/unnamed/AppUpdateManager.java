/*
 * Asks a remote service whether an app update exists. checkUpdate gathers the installed version
 * code, app language, device id, OS release, API level and channel, and sends them through the API
 * client in one call on the caller's thread. It parses an AppUpdateInfo only from a successful
 * response. One lazily created instance owns the client, and setUpdateDialog just forwards the
 * dialog to UpdateManager.
 */
package unnamed;

import android.alibaba.support.appupdate.IAppUpdateDialog;
import android.app.Application;
import android.os.Build;

import com.galnetra.android.home.settings.appupdate.sdk.api.ApiAppUpdate;
import com.galnetra.android.home.settings.appupdate.sdk.pojo.AppUpdateInfo;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.LanguageSetModel;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public class AppUpdateManager {

  /**
   * The nested holder class is initialized on the first call, so the instance and its API client
   * are created lazily and once; JVM class initialization makes that thread-safe.
   */
  public static AppUpdateManager getInstance() {
    return AppUpdateManager.Holder.getInstance();
  }

  private static final class Holder {
    private static final AppUpdateManager INSTANCE = new AppUpdateManager();

    static AppUpdateManager getInstance() {
      return INSTANCE;
    }
  }

  private ApiAppUpdate apiClient;

  /** The dialog base screens show; kept where they read it (UpdateManager). */
  public void setUpdateDialog(IAppUpdateDialog updateDialog) {
    UpdateManager.getInstance().setUpdateDialog(updateDialog);
  }

  private AppUpdateManager() {
    this.apiClient = new AppUpdateApiWorker();
  }

  /**
   * Returns null when the response is null or not an API success, and an exception thrown by the
   * client reaches the caller. language is null when no app language setting exists. For example,
   * an OS release "X" with API level N yields systemVersion "android X" and APILevel "N".
   */
  public AppUpdateInfo checkUpdate(String clientFrom) throws MtopException {
    AppUpdateInfo result = null;
    Application context = SourcingBase.getInstance().getApplicationContext();
    String versionCode =
        String.valueOf(SourcingBase.getInstance().getRuntimeContext().getVersionCode());
    LanguageSetModel languageSetModel =
        LanguageInterface.getInstance().getAppLanguageSetting();
    String language = languageSetModel != null ? languageSetModel.getLanguage() : null;
    String utdid = AppInfoUtils.getUtdid(context);
    String systemVersion = "android " + Build.VERSION.RELEASE;
    String APILevel = String.valueOf(Build.VERSION.SDK_INT);
    String channel = SourcingBase.getInstance().getRuntimeContext().getMetaChannel();

    MtopResponseWrapper mtopResponse =
        apiClient.onVersionUpdateCheck(
            versionCode, language, utdid, systemVersion, APILevel, channel);

    if (mtopResponse != null && mtopResponse.isApiSuccess()) {
      result = mtopResponse.<AppUpdateInfo>parseResponseDataAsObject(AppUpdateInfo.class);
    }

    return result;
  }
}
