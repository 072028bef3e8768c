package com.belvarex.top.twa;

public final class R {
    private R() {}

    public static final class color {
        public static int belvarex_bg = 0x7f06005e;
        public static int belvarex_red = 0x7f06005f;

        private color() {}
    }

    public static final class drawable {
        public static int bg_cinematic_bottom_nav = 0x7f08004f;
        public static int bg_ep_pill = 0x7f080050;
        public static int bg_episode_cell = 0x7f080051;
        public static int bg_episode_cell_active = 0x7f080052;
        public static int bg_platform_chip = 0x7f080053;
        public static int bg_platform_sheet = 0x7f080054;
        public static int bg_player_side_btn = 0x7f080055;
        public static int ic_back_chevron = 0x7f0800c4;
        public static int ic_episodes = 0x7f0800cb;
        public static int ic_fullscreen = 0x7f0800cc;
        public static int ic_fullscreen_exit = 0x7f0800cd;
        public static int ic_nav_home = 0x7f0800ce;
        public static int ic_nav_platform = 0x7f0800cf;
        public static int ic_nav_profile = 0x7f0800d0;
        public static int ic_nav_riwayat = 0x7f0800d1;
        public static int ic_nav_search = 0x7f0800d2;
        public static int ic_share = 0x7f0800d3;
        public static int ic_volume_off = 0x7f0800d4;
        public static int ic_volume_on = 0x7f0800d5;

        private drawable() {}
    }

    public static final class id {
        public static int bnHome = 0x7f0a0045;
        public static int bnPlatform = 0x7f0a0046;
        public static int bnPlatformIcon = 0x7f0a0047;
        public static int bnPlatformLabel = 0x7f0a0048;
        public static int bnProfile = 0x7f0a0049;
        public static int bnRiwayat = 0x7f0a004a;
        public static int bnSearch = 0x7f0a004b;
        public static int btnBack = 0x7f0a004d;
        public static int btnCloseEpisode = 0x7f0a004e;
        public static int btnCloseShare = 0x7f0a004f;
        public static int btnEpisodes = 0x7f0a0050;
        public static int btnMute = 0x7f0a0051;
        public static int btnShare = 0x7f0a0052;
        public static int cinematicBottomNav = 0x7f0a005a;
        public static int episodeDrawer = 0x7f0a0069;
        public static int imgMute = 0x7f0a00ad;
        public static int playerRoot = 0x7f0a00c6;
        public static int playerSheetOverlay = 0x7f0a00c7;
        public static int playerSideControls = 0x7f0a00c8;
        public static int playerTopBar = 0x7f0a00c9;
        public static int playerView = 0x7f0a00ca;
        public static int progress = 0x7f0a00cc;
        public static int recyclerEpisodeGrid = 0x7f0a00d0;
        public static int shareDrawer = 0x7f0a00e2;
        public static int shareOptions = 0x7f0a00e3;
        public static int txtDrawerTitle = 0x7f0a010d;
        public static int txtEpBadge = 0x7f0a010e;
        public static int txtEpNum = 0x7f0a010f;
        public static int txtEpisode = 0x7f0a0110;
        public static int txtMuteLabel = 0x7f0a0111;
        public static int txtPlaybackNotice = 0x7f0a0112;

        private id() {}
    }

    public static final class layout {
        public static int activity_native_player = 0x7f0d001c;
        public static int exo_player_control_belvarex = 0x7f0d0021;
        public static int include_cinematic_bottom_nav = 0x7f0d002b;
        public static int item_episode_cell = 0x7f0d002c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_maskable = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int default_notification_channel_id = 0x7f110036;
        public static int default_notification_channel_name = 0x7f110037;
        public static int gcm_defaultSenderId = 0x7f11006d;
        public static int google_api_key = 0x7f11006e;
        public static int google_app_id = 0x7f11006f;
        public static int google_crash_reporting_api_key = 0x7f110070;
        public static int google_storage_bucket = 0x7f110071;
        public static int project_id = 0x7f110072;
        public static int start_url = 0x7f110074;

        private string() {}
    }

    public static final class style {
        public static int BelvarexBottomNavIcon = 0x7f1200cb;
        public static int BelvarexBottomNavItem = 0x7f1200cc;
        public static int BelvarexBottomNavLabel = 0x7f1200cd;
        public static int BelvarexPlayerSideLabel = 0x7f1200ce;
        public static int Theme_BelvarexWebView = 0x7f120133;

        private style() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f140000;

        private xml() {}
    }
}
