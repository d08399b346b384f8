package com.welrovel.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f04000f;
        public static int progress_usage = 0x7f04001d;
        public static int bar_fill = 0x7f040000;
        public static int tv_banner = 0x7f040022;
        public static int bg_screen = 0x7f040001;
        public static int card_hero = 0x7f040007;
        public static int card_white = 0x7f040008;
        public static int btn_primary = 0x7f040005;
        public static int btn_secondary = 0x7f040006;
        public static int btn_chip = 0x7f040003;
        public static int btn_key = 0x7f040004;
        public static int brand_mark = 0x7f040002;
        public static int tp_kids_lock_hero = 0x7f040020;
        public static int tp_kids_sleep_bunny = 0x7f040021;
        public static int tp_kids_bottom_landscape = 0x7f04001e;
        public static int tp_kids_hourglass = 0x7f04001f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0001;
        public static int device_admin = 0x7f0c0000;
    }
}
