package com.alibaba.intl.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.intl.android.notification.black.model.NotificationBlackDevice;
import com.alibaba.intl.android.notification.pojo.PushAgooExitInfo;

import org.junit.Test;

/**
 * Rules a tapped or arriving push rests on: reading the IM ids the push channel attaches, and
 * which devices get no notifications.
 */
public class PushRoutingRulesTest {

    @Test
    public void agooExtInfoReadsImIdsFromTag() {
        PushAgooExitInfo info = new PushAgooExitInfo();
        info.tag = "{\"msgId\":\"m1\",\"from\":\"seller\",\"to\":\"buyer\",\"ts\":1700000000000}";
        assertEquals("m1", info.getValue("msgId"));
        assertEquals("seller", info.getValue("from"));
        assertEquals("1700000000000", info.getValue("ts"));
        assertNull(info.getValue("cid"));

        info.tag = "not json";
        assertNull(info.getValue("msgId"));
    }

    @Test
    public void blackDeviceMatchesBrandModelApiAndType() {
        NotificationBlackDevice samsung = NotificationBlackDevice.createLollipopMr1AllInstance("amsung", "SM-J700F");
        assertTrue(samsung.matches("samsung", "Samsung", "SM-J700F", Build.VERSION_CODES.LOLLIPOP_MR1,
                NotificationBlackDevice.TYPE_DISPLAY));
        assertFalse(samsung.matches("samsung", "Samsung", "SM-J700F", Build.VERSION_CODES.M,
                NotificationBlackDevice.TYPE_DISPLAY));
        assertFalse(samsung.matches("samsung", "Samsung", "SM-G900", Build.VERSION_CODES.LOLLIPOP_MR1,
                NotificationBlackDevice.TYPE_DISPLAY));

        NotificationBlackDevice widgetOnly = NotificationBlackDevice.createJb2KkWidgetInstance("tcl", "5042");
        assertTrue(widgetOnly.matches("TCL", "TCL", "5042D", Build.VERSION_CODES.KITKAT,
                NotificationBlackDevice.TYPE_WIDGET));
        assertFalse(widgetOnly.matches("TCL", "TCL", "5042D", Build.VERSION_CODES.KITKAT,
                NotificationBlackDevice.TYPE_DISPLAY));
    }
}
