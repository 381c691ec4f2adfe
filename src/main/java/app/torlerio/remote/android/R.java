package app.torlerio.remote.android;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int torlerio_blue = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f020003;
        public static int ic_launcher_foreground = 0x7f020004;
        public static int ic_launcher_monochrome = 0x7f020005;
        public static int ic_launcher_art = 0x7f020002;
        public static int ic_backspace = 0x7f020000;
        public static int ic_info = 0x7f020001;
        public static int info_button_background = 0x7f020006;
        public static int stream_info_button_background = 0x7f020007;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040003;
        public static int available_devices = 0x7f040004;
        public static int devices_available = 0x7f04000a;
        public static int one_device_available = 0x7f040013;
        public static int no_devices = 0x7f040012;
        public static int searching = 0x7f040018;
        public static int paired = 0x7f040014;
        public static int busy = 0x7f040008;
        public static int permission_needed = 0x7f040015;
        public static int disconnect = 0x7f04000b;
        public static int stream_info = 0x7f04001d;
        public static int close = 0x7f040009;
        public static int refresh = 0x7f040017;
        public static int about = 0x7f040000;
        public static int about_title = 0x7f040002;
        public static int about_message = 0x7f040001;
        public static int support_email = 0x7f04001f;
        public static int bug_report = 0x7f040006;
        public static int send_bug_report = 0x7f040019;
        public static int preparing_bug_report = 0x7f040016;
        public static int bug_report_subject = 0x7f040007;
        public static int email_unavailable = 0x7f04000c;
        public static int include_audio = 0x7f04000e;
        public static int backspace = 0x7f040005;
        public static int enter = 0x7f04000d;
        public static int input_mode_hand = 0x7f04000f;
        public static int input_mode_pen = 0x7f040010;
        public static int keyboard = 0x7f040011;
        public static int status_with_audio = 0x7f04001c;
        public static int website = 0x7f040020;
        public static int website_url = 0x7f040022;
        public static int website_unavailable = 0x7f040021;
        public static int stream_info_unavailable = 0x7f04001e;
        public static int session_limit_title = 0x7f04001b;
        public static int session_limit_message = 0x7f04001a;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f060000;
        public static int data_extraction_rules = 0x7f060001;
    }
}
