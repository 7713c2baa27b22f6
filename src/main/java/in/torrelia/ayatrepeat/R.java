package in.torrelia.ayatrepeat;

/**
 * Resource IDs for the app's resources.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int app_subtitle = 0x7f0c0002;
        public static int notification_channel_desc = 0x7f0c0098;
        public static int notification_channel_name = 0x7f0c0099;
    }

    public static final class style {
        private style() {}
        public static int Theme_AyatRepeat = 0x7f0d002f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050057;
        public static int ic_launcher_foreground = 0x7f050058;
        public static int ic_notification_headphones = 0x7f050059;
    }
}
