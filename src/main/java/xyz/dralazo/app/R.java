package xyz.dralazo.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_primary = 2131230849;
        public static int button_secondary = 2131230850;
        public static int hero_overlay = 2131230937;
        public static int ic_launcher_foreground = 2131230948;
        public static int info_card = 2131230958;
        public static int live_badge = 2131230959;
        public static int player_card = 2131231108;
        public static int station_art = 2131231109;
        public static int version_badge = 2131231113;
        public static int wgr_app_hero = 2131231114;
    }

    public static final class id {
        private id() {
        }

        public static int chat = 2131361891;
        public static int contact = 2131361903;
        public static int djInfo = 2131361933;
        public static int liveBadge = 2131362065;
        public static int nowPlaying = 2131362141;
        public static int play = 2131362173;
        public static int playlist = 2131362174;
        public static int schedule = 2131362196;
        public static int share = 2131362216;
        public static int site = 2131362222;
        public static int status = 2131362247;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131558428;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820555;
        public static int WgrLinkButton = 2131821324;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951616;
    }
}
