package io.github.torratia.gallerymemories;

public final class R {
    public static final class drawable {
        public static final int photo_icon = 0x7f010000;
        public static final int tile_background = 0x7f010001;
    }
    public static final class id {
        public static final int photo = 0x7f020000;
        public static final int status = 0x7f020001;
        public static final int tile = 0x7f020002;
    }
    public static final class layout {
        public static final int memories = 0x7f030000;
    }
    public static final class string {
        public static final int add_widget = 0x7f040000;
        public static final int app_name = 0x7f040001;
        public static final int cancel = 0x7f040002;
        public static final int choose_empty = 0x7f040003;
        public static final int choose_folder = 0x7f040004;
        public static final int default_interval = 0x7f040005;
        public static final int description = 0x7f040006;
        public static final int developer = 0x7f040007;
        public static final int favorites = 0x7f040008;
        public static final int favorites_empty = 0x7f040009;
        public static final int favorites_hint = 0x7f04000a;
        public static final int favorites_permission = 0x7f04000b;
        public static final int folder = 0x7f04000c;
        public static final int folder_access_failed = 0x7f04000d;
        public static final int folder_empty = 0x7f04000e;
        public static final int folder_hint = 0x7f04000f;
        public static final int image_desc = 0x7f040010;
        public static final int interval = 0x7f040011;
        public static final int minutes = 0x7f040012;
        public static final int need_favorites = 0x7f040013;
        public static final int no_browser = 0x7f040014;
        public static final int no_pinning = 0x7f040015;
        public static final int open_failed = 0x7f040016;
        public static final int picker_unavailable = 0x7f040017;
        public static final int pin_rejected = 0x7f040018;
        public static final int repo = 0x7f040019;
        public static final int reselect_folder = 0x7f04001a;
        public static final int save = 0x7f04001b;
        public static final int selected_folder = 0x7f04001c;
        public static final int size_title = 0x7f04001d;
        public static final int version = 0x7f04001e;
        public static final int widget_22 = 0x7f04001f;
        public static final int widget_23 = 0x7f040020;
        public static final int widget_42 = 0x7f040021;
        public static final int widget_44 = 0x7f040022;
        public static final int widget_settings = 0x7f040023;
    }
    public static final class xml {
        public static final int widget_22 = 0x7f050000;
        public static final int widget_23 = 0x7f050001;
        public static final int widget_42 = 0x7f050002;
        public static final int widget_44 = 0x7f050003;
    }
}
