package com.daltetix.qipao;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131623966;
        public static int accessibility_service_label = 2131623964;
        public static int accessibility_service_description = 2131623963;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;

        private xml() {}
    }

    public static final class raw {
        public static int keep = 2131558400;

        public static int onboard_demo_1 = 2131558401;
        public static int onboard_demo_2 = 2131558402;
        public static int onboard_demo_3 = 2131558403;
        public static int onboard_demo_4 = 2131558404;
        public static int onboard_demo_5 = 2131558405;
        public static int onboard_demo_6 = 2131558406;
        public static int onboard_demo_7 = 2131558407;

        public static int onboard_tactile_orb = 2131558409;
        public static int onboard_tactile_shake = 2131558410;
        public static int onboard_tactile_sidebar = 2131558411;
        public static int onboard_tactile_capsule = 2131558408;
        public static int onboard_tactile_voice_orb = 2131558413;
        public static int onboard_tactile_voice_shake = 2131558414;
        public static int onboard_tactile_voice_sidebar = 2131558415;
        public static int onboard_tactile_voice_capsule = 2131558412;

        public static int onboard_voice_1 = 2131558416;
        public static int onboard_voice_2 = 2131558417;
        public static int onboard_voice_3 = 2131558418;
        public static int onboard_voice_4 = 2131558419;
        public static int onboard_voice_5 = 2131558420;
        public static int onboard_voice_6 = 2131558421;
        public static int onboard_voice_7 = 2131558422;

        private raw() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_stat_bubble = 2131165280;
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_launcher_background = 2131165278;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_DalteTixQipao = 2131689741;
        public static int Theme_DalteTixQipao_Translucent = 2131689742;

        private style() {}
    }

}
