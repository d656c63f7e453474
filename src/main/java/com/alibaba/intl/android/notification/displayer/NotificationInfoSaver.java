/*
 * Keeps, for each notification id, a comma-joined list of notification tags in preferences under
 * the id's decimal string. Saving appends to the list, and popping reads it and then deletes it.
 * Example: saving "a" and then "b" for id 7 stores "a,b". Popping 7 returns [a, b] and removes the
 * key, so a second pop returns an empty list.
 */
package com.alibaba.intl.android.notification.displayer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PreferenceHelper;

public class NotificationInfoSaver {

    public static List<String> popNotificationTag(Context context, int id) {
        List<String> list = new ArrayList<>();
        String strValue = PreferenceHelper.getString2(context, String.valueOf(id));
        if (strValue != null && !strValue.isEmpty()) {
            // A tag that contains a comma comes back as separate entries. An empty stored value
            // counts as absent and is not removed.
            String[] strArray = strValue.split(",");
            list.addAll(Arrays.asList(strArray));
            PreferenceHelper.removeKey(context, String.valueOf(id));
        }
        return list;
    }

    public static void saveNotificationTag(Context context, int id, String notifyTag) {
        String strValue = PreferenceHelper.getString2(context, String.valueOf(id));
        StringBuilder builder = new StringBuilder();
        if (strValue != null && !strValue.isEmpty()) {
            builder.append(strValue);
            builder.append(",");
            builder.append(notifyTag);
        } else {
            // A null tag is stored as the text "null", because StringBuilder appends it that way.
            builder.append(notifyTag);
        }
        PreferenceHelper.putString(context, String.valueOf(id), builder.toString());
    }
}
