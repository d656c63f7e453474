/*
 * Decides whether the device is a tablet from three kinds of signal, tried in order: vendor checks
 * for Huawei, OPPO and vivo through reflection, the ro.build.characteristics system property, and
 * finally screen size and density. isTablet stops at the first check that returns true, so the
 * screen check is reached only when the others say no. The reflective checks return false when the
 * hidden class or method they look up is absent.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * 与设备类型有关的操作
 */

public class DeviceTypeUtils {
    /**
     * A null context gives false before any check runs, because the screen check dereferences it.
     */
    public static boolean isTablet(Context context) {
        if(context == null) {
            return false;
        }

        return isTabletByManufacturer(context) || isTabletBySystemProperty()|| isTabletByScreen(context);
    }

    // 华为检测
    public static boolean isHuaweiTablet()
    {
        // The brand is tested here as well as the manufacturer in the caller, so both must read
        // huawei for the reflective lookup to run.
        if (!"huawei".equalsIgnoreCase(Build.BRAND)) {
            return false;
        }

        try
        {
            Class<?> aClass = Class.forName("com.huawei.android.os.SystemPropertiesEx");

            Method getMethod = aClass.getMethod("get", new Class[]{String.class, String.class});
            // get is invoked on a new instance. Any failure in lookup, construction or the call
            // lands in the catch below and gives false.
            Object o = aClass.newInstance();

            Object p = getMethod.invoke(o, "ro.build.characteristics", "");
            return "tablet".equals(p);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static boolean isOppoTablet()
    {
        // This check makes no brand test of its own; only the manufacturer switch in the caller
        // limits it to OPPO devices. A result that is not a Boolean leaves false.
        boolean istablet = false;
        try
        {
            Class<?> c = Class.forName("com.oplus.content.OplusFeatureConfigManager");
            Method m = c.getMethod("getInstance", new Class[]{});
            Object o = m.invoke(null, new Object[]{});
            Method hasFeatureMethod = c.getDeclaredMethod("hasFeature", new Class[]{String.class});
            Object obj = hasFeatureMethod.invoke(o, new Object[]{"oplus.hardware.type.tablet"});
            if (obj instanceof Boolean)
            {
                istablet = ((Boolean) obj).booleanValue();
            }
        }
        catch (ClassNotFoundException e)
        {
            istablet = false;
        }
        catch (InvocationTargetException e2)
        {
            istablet = false;
        }
        catch (NoSuchMethodException e3)
        {
            istablet = false;
        } catch (IllegalAccessException e4) {
            istablet = false;
        }
        return istablet;
    }


    public static boolean isVivoTablet()
    {
        if(!"vivo".equalsIgnoreCase(Build.BRAND))
        {
            return false;
        }
        try {
            Class FtDeviceInfoClass = Class.forName("android.util.FtDeviceInfo");
            // The class object is passed as the receiver, so the call succeeds only if
            // getDeviceType is static. Otherwise the exception is caught and false is returned.
            Object ftDeviceInfo = FtDeviceInfoClass.getMethod("getDeviceType").invoke(FtDeviceInfoClass);
            return "tablet".equals(ftDeviceInfo);
        }catch (Exception e){
            return false;
        }
    }

    // 利用 Manufacturer 去检测
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean isTabletByManufacturer(@NonNull Context context) {
        // The manufacturer string is lower-cased so the case labels match however the vendor
        // capitalises it.
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "huawei":
                return isHuaweiTablet();
            case "oppo":
                return isOppoTablet();
            case "vivo":
                return isVivoTablet();
            default:
                return false;
        }
    }

    // 利用屏幕来检测
    public static boolean isTabletByScreen(Context context) {
        // Any one signal is enough: a large or xlarge size class, a diagonal of at least 7 inches,
        // or a smaller side of at least 600dp. Example: 1600x2560 px at 320 dpi is 5 x 8 in, about 9.43
        // in diagonal. At density 2.0 that is 800dp wide.
        boolean tablet = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Inches per axis are pixels divided by dots per inch, and the diagonal is the square root
        // of the sum of their squares.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        float density = displayMetrics.density;
        // The smaller side is used so that the result does not depend on orientation.
        int dp  = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / (density));

        return tablet || screenInches >= 7.0 || dp >= 600;
    }

    // 利用 Android 机器自带的特征属性来检测
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean isTabletBySystemProperty()
    {
        try
        {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            String characteristics = (String)getMethod.invoke(systemPropertiesClass, "ro.build.characteristics");

            if (characteristics != null && characteristics.equalsIgnoreCase("tablet"))
            {
                return true;
            }
            else if (characteristics != null && characteristics.contains(","))
            {
                // 特殊情况，属性值为 default,tablet
                List<String> stringList = Arrays.asList(characteristics.split(","));
                // This list match is case-sensitive, unlike the whole-value match above. For
                // example, "default,Tablet" and "default, tablet" both return false.
                return stringList.contains("tablet");
            }
        }
        catch (Exception ex)
        {

        }
        // Reached when the property is null, or has no comma and is not tablet, or when a
        // reflection step threw.
        return false;
    }
}
