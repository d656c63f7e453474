/*
 * Classifies the running device by looking up Build.MODEL in fixed model lists: two groups of
 * foldables, a group of special models and a group of tablets. Each check is a static method that
 * passes one list and the model string to ListHelper.contains, and nothing is cached. The lists
 * are public mutable ArrayLists, so anything added to them at runtime changes later results.
 */
package android.alibaba.support.device.internal;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import unnamed.ListHelper;

public class DeviceLibrary {
    /**
     * Brand identifiers, all in lowercase; none of the checks below reads them, because those go
     * by model only.
     */
    public static final String BRAND_SAMSUNG = "samsung";
    public static final String BRAND_REDMI = "redmi";
    public static final String BRAND_TECNO = "tecno";
    public static final String BRAND_OPPO = "oppo";
    public static final String BRAND_INFINIX = "infinix";
    public static final String BRAND_MOTOROLA = "motorola";
    public static final String BRAND_HUAWEI = "huawei";
    public static final String BRAND_VIVO = "vivo";
    public static final String BRAND_REALME = "realme";
    public static final String BRAND_HONOR = "honor";
    public static final String BRAND_XIAOMI = "xiaomi";
    public static final String BRAND_POCO = "poco";

    // A side折叠屏系列
    public static final List<String> FOLD_MODELS_A = new ArrayList<String>() {{
        add("unknownRLI");
        add("HWTAH");
        add("TAH-AN00m");
        add("TAH-AN00");
        add("TAH-N29m");
        add("TET-AN00");
        add("HWTAH-C");
        add("RHA-AN00m");
        add("unknownRHA");
        add("VER-AN10");
        add("VER-N49");
        add("SM-F9000");
        add("SM-W2020");
        add("SM-F9160");
        add("SM-W2021");
        add("SM-F9260");
        add("SM-W2022");
        add("SM-F9360");
        add("SM-F9460");
        add("SM-W9023");
        add("cetus");
        add("zizhan");
        add("2308CPXD0C");
        add("22061218C");
        add("M2011J18C");
        add("AD10");
        add("AE10");
        add("G9FPL");
        add("V2337A");
        add("CPH2499");
    }};

    /**
     * Entries from several makers share this list, and each variant, including the "/DS" forms, is
     * its own entry rather than a prefix of another.
     */
    public static final List<String> FOLD_MODELS_B = new ArrayList<String>() {{
        add("PGT110");
        add("CPH2437");
        add("PHT110");
        add("CPH2519");
        add("AD11");
        //huawei折叠机
        add("BAL-AL00");
        add("BAL-AL80");
        add("BAL-L49");
        add("BAL-AL60");
        add("LEM-AL00");
        //samsungB面折叠机
        add("SM-F700");
        add("SM-F700F");
        add("SM-F700F/DS");
        add("SM-F700U/DS");
        add("SM-F700U1/DS");
        add("SM-F700N");
        add("SM-F7000");
        add("SM-F700W/DS");
        add("SM-F700U1");
        add("SM-F707B");
        add("SM-F707N");
        add("SM-F7070");
        add("SM-F707U");
        add("SM-F707U1");
        add("SM-F707W");
        add("SM-F711B");
        add("SM-F711N");
        add("SM-F711U");
        add("SM-F711U1");
        add("SM-F711W");
        add("SM-F7110");
        add("SM-F721B");
        add("SM-F721B/DS");
        add("SM-F721N");
        add("SM-F721U");
        add("SM-F721U1");
        add("SM-F721W");
        add("SM-F7210");
        add("SM-F731B");
        add("SM-F731B/DS");
        add("SM-F731U");
        add("SM-F731U1");
        add("SM-F731W");
        add("SM-F731N");
    }};

    /**
     * Entries are in mixed case such as "Sm-s918b", and one holds a brand word and a space, so
     * whether they match depends on how ListHelper.contains compares strings.
     */
    public static final List<String> SPECIAL_MODELS = new ArrayList<String>() {{
        add("Tecno Ki5k");
        add("Sm-s918b");
        add("Sm-a135f");
        add("Sm-a127f");
        add("Sm-a546e");
        add("Sm-a325f");
        add("Sm-a032f");
        add("Sm-a145f");
        add("Sm-a125f");
        add("Sm-a515f");
    }};

    /**
     * Tablet checks here are by exact model entry, not by screen size or configuration.
     */
    public static final List<String> TABLET_MODELS = new ArrayList<String>() {{
        // Galaxy Tab
        add("SM-X110");
        add("SM-X115");
        add("SM-X210");
        add("SM-X710");

        // 小米
        add("23043RP34C");
        add("23043RP34G");
    }};


    /**
     * Build.MODEL is read on every call, so the result always reflects the current device and
     * needs no setup.
     */
    public static boolean isFoldDeviceB() {
        return ListHelper.contains(FOLD_MODELS_B, Build.MODEL);
    }

    public static boolean isFoldDeviceA() {
        return ListHelper.contains(FOLD_MODELS_A, Build.MODEL);
    }

    public static boolean isSpecialModel() {
        return ListHelper.contains(SPECIAL_MODELS, Build.MODEL);
    }

    public static boolean isTablet() {
        return ListHelper.contains(TABLET_MODELS, Build.MODEL);
    }
}
