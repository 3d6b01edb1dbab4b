package de.zenlavia.skyjo.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int felt = 0x7f020004;
        public static int gold = 0x7f020005;
        public static int gold_light = 0x7f020006;
        public static int icon_bg = 0x7f020007;
        public static int ink = 0x7f020008;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_SkyjoTv = 0x7f0a0008;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }
}
