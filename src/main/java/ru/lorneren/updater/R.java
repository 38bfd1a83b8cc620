package ru.lorneren.updater;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_back = 0x7f050000;
        public static int ic_bluetooth = 0x7f050001;
        public static int ic_update = 0x7f050002;
        public static int lorneren_logo = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 0x7f040000;
    }
}
