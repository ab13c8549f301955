package com.zalvarex.muezzin;

@SuppressWarnings("all")
public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int emerald = 0x7f010001;
        public static final int lime = 0x7f010003;
        public static final int ink = 0x7f010002;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_notification = 0x7f020001;
        public static final int widget_bg = 0x7f020002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int widget_desc = 0x7f060001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class id {
        public static final int widget_root = 0x7f030003;
        public static final int widget_title = 0x7f030005;
        public static final int widget_next = 0x7f030001;
        public static final int widget_countdown = 0x7f030000;
        public static final int widget_times = 0x7f030004;
        public static final int widget_place = 0x7f030002;
    }
    public static final class layout {
        public static final int widget_prayer = 0x7f040000;
    }
    public static final class xml {
        public static final int widget_prayer_info = 0x7f080000;
    }
}
