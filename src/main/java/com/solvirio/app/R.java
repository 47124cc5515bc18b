package com.solvirio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int avatar_bg = 2131165304;
        public static int banner_bg = 2131165307;
        public static int chip_bg = 2131165316;
        public static int dot = 2131165322;
        public static int ic_add = 2131165323;
        public static int ic_back = 2131165325;
        public static int ic_close = 2131165334;
        public static int ic_history = 2131165335;
        public static int ic_key = 2131165336;
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_launcher_monochrome = 2131165340;
        public static int ic_more = 2131165344;
        public static int ic_send = 2131165350;
        public static int ic_stat_tx = 2131165351;
        public static int input_bg = 2131165353;
        public static int key_bg = 2131165354;
    }

    public static final class id {
        private id() {}
        public static int address = 2131230788;
        public static int agents = 2131230789;
        public static int agentsLabel = 2131230790;
        public static int authGroup = 2131230800;
        public static int authKey = 2131230801;
        public static int authPassword = 2131230802;
        public static int avatar = 2131230807;
        public static int badge = 2131230808;
        public static int banner = 2131230809;
        public static int bannerAction = 2131230810;
        public static int bannerAction2 = 2131230811;
        public static int bannerProgress = 2131230812;
        public static int bannerText = 2131230813;
        public static int btnAdd = 2131230821;
        public static int btnBack = 2131230822;
        public static int btnHistory = 2131230823;
        public static int btnMenu = 2131230824;
        public static int claudeCommand = 2131230838;
        public static int composeBar = 2131230844;
        public static int composeInput = 2131230845;
        public static int composeSend = 2131230846;
        public static int compression = 2131230848;
        public static int content = 2131230851;
        public static int detail = 2131230872;
        public static int dot = 2131230880;
        public static int edit = 2131230892;
        public static int empty = 2131230897;
        public static int error = 2131230902;
        public static int errorActions = 2131230903;
        public static int extraKeys = 2131230908;
        public static int fab = 2131230909;
        public static int host = 2131230939;
        public static int hostLayout = 2131230940;
        public static int key = 2131230956;
        public static int keyLayout = 2131230957;
        public static int keySetup = 2131230958;
        public static int keySetupCard = 2131230959;
        public static int label = 2131230960;
        public static int list = 2131230969;
        public static int more = 2131231006;
        public static int name = 2131231032;
        public static int newClaude = 2131231041;
        public static int newShell = 2131231042;
        public static int password = 2131231073;
        public static int passwordLayout = 2131231074;
        public static int port = 2131231082;
        public static int progress = 2131231086;
        public static int retry = 2131231093;
        public static int root = 2131231099;
        public static int save = 2131231102;
        public static int scroll = 2131231108;
        public static int status = 2131231154;
        public static int subtitle = 2131231159;
        public static int tabScroll = 2131231161;
        public static int tabStrip = 2131231162;
        public static int tabsDetail = 2131231163;
        public static int tabsOpen = 2131231164;
        public static int tabsTitle = 2131231165;
        public static int tag = 2131231166;
        public static int terminal = 2131231180;
        public static int title = 2131231198;
        public static int toast = 2131231201;
        public static int toolbar = 2131231203;
        public static int topBar = 2131231205;
        public static int user = 2131231224;
        public static int userLayout = 2131231225;
    }

    public static final class layout {
        private layout() {}
        public static int activity_history = 2131427356;
        public static int activity_host_edit = 2131427357;
        public static int activity_list = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_terminal = 2131427360;
        public static int item_host = 2131427379;
        public static int item_open_tabs = 2131427380;
        public static int item_session = 2131427381;
        public static int item_tab_chip = 2131427382;
        public static int sheet_sessions = 2131427443;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int about = 2131689499;
        public static int add_host = 2131689500;
        public static int app_name = 2131689502;
        public static int cancel = 2131689517;
        public static int close_tab = 2131689522;
        public static int compose = 2131689523;
        public static int compose_hint = 2131689524;
        public static int connection_log = 2131689525;
        public static int delete = 2131689527;
        public static int disconnect_all = 2131689528;
        public static int edit_host = 2131689529;
        public static int end_session = 2131689530;
        public static int font_bigger = 2131689536;
        public static int font_smaller = 2131689537;
        public static int history = 2131689539;
        public static int hosts_empty_body = 2131689540;
        public static int hosts_empty_title = 2131689541;
        public static int keep_screen_on = 2131689544;
        public static int keys = 2131689545;
        public static int new_claude = 2131689646;
        public static int new_shell = 2131689647;
        public static int no_sessions = 2131689648;
        public static int notif_channel_attention = 2131689649;
        public static int notif_channel_sessions = 2131689650;
        public static int open_tabs = 2131689651;
        public static int paste = 2131689653;
        public static int reconnect_now = 2131689659;
        public static int retry = 2131689660;
        public static int running_sessions = 2131689661;
        public static int save = 2131689662;
        public static int settings = 2131689667;
        public static int snippets = 2131689670;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
        public static int TX_KeyButton = 2131755412;
        public static int Theme_SolviRio = 2131755638;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131886080;
    }

    public static final class color {
        private color() {}
        public static int tx_accent = 2131034885;
        public static int tx_accent2 = 2131034886;
        public static int tx_accent_dim = 2131034887;
        public static int tx_banner_error = 2131034888;
        public static int tx_banner_info = 2131034889;
        public static int tx_banner_warn = 2131034890;
        public static int tx_bg = 2131034891;
        public static int tx_error = 2131034892;
        public static int tx_key = 2131034893;
        public static int tx_key_pressed = 2131034894;
        public static int tx_ok = 2131034895;
        public static int tx_on_accent = 2131034896;
        public static int tx_outline = 2131034897;
        public static int tx_surface = 2131034898;
        public static int tx_surface2 = 2131034899;
        public static int tx_text = 2131034900;
        public static int tx_text_dim = 2131034901;
        public static int tx_warn = 2131034902;
    }
}
