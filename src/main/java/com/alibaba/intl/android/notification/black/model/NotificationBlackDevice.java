package com.alibaba.intl.android.notification.black.model;

import android.os.Build;

/**
 * A device (brand and model, matched case-insensitively as parts of the device's brand or
 * manufacturer and model), the API levels it is black-listed on, and what is black-listed there:
 * a bit set of {@link #TYPE_WIDGET} (custom notification views) and {@link #TYPE_DISPLAY}
 * (showing notifications at all).
 */
public class NotificationBlackDevice {

    public static final int TYPE_WIDGET = 1;
    public static final int TYPE_DISPLAY = 2;
    public static final int TYPE_ALL = TYPE_WIDGET | TYPE_DISPLAY;

    public final String brand;
    public final String model;
    public final int minSdk;
    public final int maxSdk;
    public final int type;

    public NotificationBlackDevice(String brand, String model, int minSdk, int maxSdk, int type) {
        this.brand = brand;
        this.model = model;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
        this.type = type;
    }

    /**
     * Custom notification views are broken on this device from Jelly Bean to KitKat.
     */
    public static NotificationBlackDevice createJb2KkWidgetInstance(String brand, String model) {
        return new NotificationBlackDevice(brand, model, Build.VERSION_CODES.JELLY_BEAN,
                Build.VERSION_CODES.KITKAT, TYPE_WIDGET);
    }

    /**
     * Notifications are broken altogether on this device on Lollipop MR1.
     */
    public static NotificationBlackDevice createLollipopMr1AllInstance(String brand, String model) {
        return new NotificationBlackDevice(brand, model, Build.VERSION_CODES.LOLLIPOP_MR1,
                Build.VERSION_CODES.LOLLIPOP_MR1, TYPE_ALL);
    }

    public boolean matches(String deviceBrand, String deviceManufacturer, String deviceModel,
                           int sdkInt, int blackType) {
        if ((type & blackType) == 0 || sdkInt < minSdk || sdkInt > maxSdk) {
            return false;
        }
        String lowerBrand = brand == null ? "" : brand.toLowerCase();
        boolean brandMatch = contains(deviceBrand, lowerBrand) || contains(deviceManufacturer, lowerBrand);
        return brandMatch && contains(deviceModel, model == null ? "" : model.toLowerCase());
    }

    private static boolean contains(String value, String lowerPart) {
        return value != null && value.toLowerCase().contains(lowerPart);
    }
}
