/*
 * A red, rounded text badge with centered white text at size 10. It starts as type NUMBER, and
 * setNumber changes the text only while the type is NUMBER. After a switch to another type, the
 * last number set stays shown.
 */
package com.alibaba.intl.android.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.intl.android.badge.enums.BadgeType;

/**
 * A small round badge over an icon; of type NUMBER it shows the count it is given.
 */
public class BaseParentBadge extends AppCompatTextView {

    private BadgeType badgeType = BadgeType.NUMBER;

    public BaseParentBadge(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(10);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // A radius of 100 px rounds both ends fully for a badge up to 200 px on its short side.
        background.setCornerRadius(100);
        setBackground(background);
    }

    public void setBadgeType(BadgeType badgeType) {
        this.badgeType = badgeType;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    /**
     * The number is shown as given, with no cap: 150 shows "150".
     */
    public void setNumber(int number) {
        if (badgeType == BadgeType.NUMBER) {
            setText(String.valueOf(number));
        }
    }
}
