package com.syranex.androidwheel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f050039;
        public static final int wheel_background = 0x7f050078;
        public static final int wheel_value = 0x7f050079;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 0x7f090000;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 0x7f0b0000;
        public static final int app_name = 0x7f0b0006;
        public static final int hello_world = 0x7f0b003c;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0c0000;
        public static final int AppTheme = 0x7f0c0001;
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 0x7f060024;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
    }
}
