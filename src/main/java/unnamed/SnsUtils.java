/*
 * Builds SNSAppModel records telling whether the Google and Alibaba sign-in platforms are
 * installed and whether they can authorize through H5, and answers installation questions from
 * those records or from the package manager. getSnsAppModels takes the application context from
 * DataProviderFactory and runs createAppModel for each of the two platforms. isAnySnsAppInstalled
 * then scans that list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.rpc.login.model.SNSAppModel;
import com.ali.user.mobile.utils.StringUtil;
import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.SNSPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SnsUtils {


    public static SNSAppModel createAppModel(Context context, SNSPlatform p) {
        SNSAppModel model = new SNSAppModel();
        // A null platform yields a model with every field left at its default.
        if(p != null) {
            model.snsAppName = p.getPlatform();
            // Google is checked through GoogleAppChecker, and every other platform by its package
            // name.
            if (SNSAuth.isGoogle(p)) {
                // The flags are stored as the strings true or false, and isAnySnsAppInstalled
                // turns them back with Boolean.parseBoolean.
                model.installed = String.valueOf(GoogleAppChecker.isInstalled(context));
            } else {
                model.installed = String.valueOf(StringUtil.isAppInstalled(context, p.getPackageName()));
            }
            model.canAuthByH5 = String.valueOf(p.canAuthByH5());
        }
        return model;
    }

    public static ArrayList<SNSAppModel> getSnsAppModels() {
        ArrayList<SNSAppModel> supportPlatforms = new ArrayList<>();
        Context context = DataProviderFactory.getApplicationContext();
        supportPlatforms.add(createAppModel(context, SNSPlatform.PLATFORM_GOOGLE));
        supportPlatforms.add(createAppModel(context, SNSPlatform.PLATFORM_ALIBABA));
        return supportPlatforms;
    }


    /**
     * 是否安装了某个应用
     */
    public static boolean isPackageInstalled(@NonNull Context context, String pName) {
        if(TextUtils.isEmpty(pName)){
            return false;
        }
        // An empty or null name returns false before the package manager is queried. A null
        // package manager or a null package list also gives false.
        PackageManager pm = context.getApplicationContext().getPackageManager();
        if (pm == null) {
            return false;
        }
        List<PackageInfo> installed = pm.getInstalledPackages(0);
        if (installed != null) {
            for (PackageInfo packageInfo : installed) {
                // Installed names are lower-cased with the English locale before comparison, so
                // pName must already be lower-case to match. A pName containing any upper-case
                // letter never matches.
                if (TextUtils.equals(pName,packageInfo.packageName.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否任意安装了一个应用
     */
    public static boolean isAnySnsAppInstalled(){
        boolean result = false;
        ArrayList<SNSAppModel> appModels = getSnsAppModels();
        for(SNSAppModel appModel : appModels){
            // Once any model reports installed, result stays true for the rest of the loop. Models
            // reporting false and then true give true, and only all-false models give false.
            if(result || Boolean.parseBoolean(appModel.installed)){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

}
