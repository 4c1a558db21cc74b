package com.calmeria.rd.kiosk.hw.devbox;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2130968617;
        public static int colorPrimary = 2130968618;
        public static int colorPrimaryDark = 2130968619;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131099744;
        public static int ic_launcher_foreground = 2131099745;
    }

    public static final class id {
        private id() {}

        public static int settings = 2131165329;
    }

    public static final class layout {
        private layout() {}

        public static int settings_activity = 2131361848;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492891;
        public static int countrymode_title = 2131492893;
        public static int device_header = 2131492894;
        public static int devmode_title = 2131492895;
        public static int dipswitch_title = 2131492896;
        public static int ledmode_title = 2131492898;
        public static int mainboard_header = 2131492899;
        public static int mcumode_title = 2131492900;
        public static int title_activity_settings = 2131492906;
        public static int ttymode_title = 2131492907;
        public static int version_title = 2131492910;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558405;
    }

    public static final class xml {
        private xml() {}

        public static int root_preferences = 2131689472;
        public static int usb_device_filter = 2131689473;
    }
}
