package com.alibaba.intl.android.scan;

public final class R {
    private R() {}
    public static final class id {
        public static final int surfaceView = 2131298827;
        public static final int cover = 2131297036;
        public static final int txt_qr_barcode_tip = 2131299267;
        public static final int scan_ray_container = 2131298594;
        public static final int scan_title_bar = 2131298596;
        public static final int scan_top_back_btn = 2131298597;
        public static final int scan_top_back_btn_img = 2131298598;
        public static final int scan_top_import_pic = 2131298599;
        public static final int scan_top_import_pic_img = 2131298600;
        public static final int scan_top_toggle_flash = 2131298601;
        public static final int scan_top_toggle_flash_img = 2131298602;
        public static final int scan_ray_view = 2131298595;
        public static final int scale_finder_view = 2131298592;
        public static final int top_view = 2131298938;
        public static final int content = 2131297000;

        private id() {}
    }

    public static final class layout {
        public static final int activity_qr_scan = 2131492949;
        public static final int scan_title_bar = 2131493514;
        public static final int view_ma_tool_top = 2131493570;

        private layout() {}
    }

    public static final class drawable {
        public static final int bg_circle = 2131231130;
        public static final int bg_windows_screen = 2131231389;
        public static final int ic_back_arrow_white = 2131231704;
        public static final int ic_flash_lamp = 2131231829;
        public static final int ic_pic = 2131231947;
        public static final int scan_aimingbox_ld = 2131232316;
        public static final int scan_aimingbox_lu = 2131232317;
        public static final int scan_aimingbox_rd = 2131232318;
        public static final int scan_aimingbox_ru = 2131232319;
        public static final int scan_ray = 2131232320;

        private drawable() {}
    }

    public static final class color {
        public static final int white = 2131101003;

        private color() {}
    }

    public static final class string {
        public static final int scan_camera_tip = 2131889171;
        public static final int app_name = 2131887077;

        private string() {}
    }

    public static final class dimen {
        public static final int dimen_sp_size_13 = 2131165466;

        private dimen() {}
    }

    public static final class style {
        public static final int Theme_AppCompat_Light_NoActionBar = 2131952332;
        public static final int Theme_AppCompat = 2131952312;
        public static final int Theme_AppCompat_Light = 2131952326;
        public static final int QrScanTheme = 2131952083;

        private style() {}
    }

}
