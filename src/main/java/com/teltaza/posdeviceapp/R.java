package com.teltaza.posdeviceapp;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2131034218;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int teltaza = 2131165437;
    }

    public static final class id {
        private id() { }
        public static int geckoview = 2131230928;
        public static int loading_spinner = 2131230973;
        public static int loading_version = 2131230974;
        public static int loadingview = 2131230975;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131689500;
        public static int waiting = 2131689663;
    }

    public static final class style {
        private style() { }
        public static int Theme_PosDevice = 2131755704;
    }

    public static final class xml {
        private xml() { }
        public static int device_filter = 2131886080;
        public static int provider_paths = 2131886085;
    }
}
