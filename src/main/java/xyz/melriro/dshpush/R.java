package xyz.melriro.dshpush;

public final class R {
    private R() {}

    public static final class attr {
        public static int dshAccent                 = 0x7F010000;
        public static int dshAccentPressed          = 0x7F010001;
        public static int dshBgPage                 = 0x7F010002;
        public static int dshCardBg                 = 0x7F010003;
        public static int dshCardStroke             = 0x7F010004;
        public static int dshNotif                  = 0x7F010005;
        public static int dshPillBg                 = 0x7F010006;
        public static int dshPillRipple             = 0x7F010007;
        public static int dshPillStroke             = 0x7F010008;
        public static int dshScrim                  = 0x7F010009;
        public static int dshTextPrimary            = 0x7F01000A;
        public static int dshTextSecondary          = 0x7F01000B;
        public static int dshWallpaper              = 0x7F01000C;
        public static int dshWarn                   = 0x7F01000D;
        private attr() {}
    }

    public static final class color {
        public static int accent                     = 0x7F020000;
        public static int accent_pressed             = 0x7F020001;
        public static int baby_blue                  = 0x7F020002;
        public static int bg_page                    = 0x7F020003;
        public static int blue_soft                  = 0x7F020004;
        public static int card_bg                    = 0x7F020005;
        public static int card_stroke                = 0x7F020006;
        public static int ic_launcher_background     = 0x7F020007;
        public static int mint                       = 0x7F020008;
        public static int notif_color                = 0x7F020009;
        public static int text_primary               = 0x7F02000A;
        public static int text_secondary             = 0x7F02000B;
        public static int warn                       = 0x7F02000C;
        private color() {}
    }

    public static final class drawable {
        public static int bg_bar                     = 0x7F030000;
        public static int bg_caramel                 = 0x7F030001;
        public static int bg_card                    = 0x7F030002;
        public static int bg_day                     = 0x7F030003;
        public static int bg_matcha                  = 0x7F030004;
        public static int bg_pill                    = 0x7F030005;
        public static int bg_sakura                  = 0x7F030006;
        public static int bg_stars                   = 0x7F030007;
        public static int bg_whale                   = 0x7F030008;
        public static int bg_whale_night             = 0x7F030009;
        public static int bg_whale_starry            = 0x7F03000A;
        public static int ic_stat_whale              = 0x7F03000B;
        public static int pet_idle                   = 0x7F03000C;
        public static int pet_please                 = 0x7F03000D;
        public static int pet_sleeping               = 0x7F03000E;
        public static int pet_success                = 0x7F03000F;
        public static int pose_cheerful              = 0x7F030010;
        public static int pose_confused              = 0x7F030011;
        public static int pose_maid                  = 0x7F030012;
        public static int pose_serious               = 0x7F030013;
        public static int pose_shy                   = 0x7F030014;
        public static int pose_starry                = 0x7F030015;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher               = 0x7F040000;
        public static int ic_launcher_foreground     = 0x7F040001;
        public static int ic_launcher_round          = 0x7F040002;
        private mipmap() {}
    }

    public static final class raw {
        public static int notify_done                = 0x7F050000;
        public static int notify_question            = 0x7F050001;
        public static int pose_anim_cheerful         = 0x7F050002;
        public static int pose_anim_confused         = 0x7F050003;
        public static int pose_anim_maid             = 0x7F050004;
        public static int pose_anim_serious          = 0x7F050005;
        public static int pose_anim_shy              = 0x7F050006;
        public static int pose_anim_starry           = 0x7F050007;
        private raw() {}
    }

    public static final class string {
        public static int app_name                   = 0x7F060000;
        public static int attribution                = 0x7F060001;
        public static int empty                      = 0x7F060002;
        public static int hosts_add                  = 0x7F060003;
        public static int hosts_btn                  = 0x7F060004;
        public static int hosts_empty                = 0x7F060005;
        public static int hosts_manage               = 0x7F060006;
        public static int hosts_title                = 0x7F060007;
        public static int quick_title                = 0x7F060008;
        public static int submitted                  = 0x7F060009;
        public static int subtitle                   = 0x7F06000A;
        public static int theme_btn                  = 0x7F06000B;
        public static int theme_title                = 0x7F06000C;
        public static int token_cleared              = 0x7F06000D;
        public static int token_hint                 = 0x7F06000E;
        public static int token_save                 = 0x7F06000F;
        public static int token_saved                = 0x7F060010;
        public static int token_title                = 0x7F060011;
        private string() {}
    }

    public static final class style {
        public static int Theme_Dsh_Caramel         = 0x7F070000;
        public static int Theme_Dsh_Caramel_Dialog   = 0x7F070001;
        public static int Theme_Dsh_Day              = 0x7F070002;
        public static int Theme_Dsh_Day_Dialog       = 0x7F070003;
        public static int Theme_Dsh_Matcha           = 0x7F070004;
        public static int Theme_Dsh_Matcha_Dialog    = 0x7F070005;
        public static int Theme_Dsh_Night            = 0x7F070006;
        public static int Theme_Dsh_Night_Dialog     = 0x7F070007;
        public static int Theme_Dsh_Sakura           = 0x7F070008;
        public static int Theme_Dsh_Sakura_Dialog    = 0x7F070009;
        public static int Theme_Dsh_Starry           = 0x7F07000A;
        public static int Theme_Dsh_Starry_Dialog    = 0x7F07000B;
        private style() {}
    }
}
