package com.gartafen.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_gartafen_art = 2130968583;
        public static int ic_gartafen = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;
        private xml() {}
    }
}
