package com.renletor.vpn;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int tvStatus = 0x7f090232;
        public static int btnConnect = 0x7f090069;
        public static int tvMessage = 0x7f090229;
        public static int cardServer = 0x7f090079;
        public static int ivServer = 0x7f090109;
        public static int ivFallback = 0x7f090106;
        public static int tvServerName = 0x7f090230;
        public static int tvServerMeta = 0x7f09022f;
        public static int ivChevron = 0x7f090105;
        public static int cardChangelog = 0x7f090076;
        public static int tvChangelog = 0x7f090221;
        public static int cardLogin = 0x7f090077;
        public static int tvSubtitle = 0x7f090233;
        public static int btnLogin = 0x7f09006c;
        public static int tvProfileName = 0x7f09022e;
        public static int viewLevel = 0x7f090240;
        public static int ivSelected = 0x7f090108;
        public static int cardRoot = 0x7f090078;
        public static int headerLayout = 0x7f0900ef;
        public static int ivLogo = 0x7f090107;
        public static int tvTitle = 0x7f090235;
        public static int tvBadge = 0x7f090220;
        public static int viewAccent = 0x7f09023f;
        public static int glowCircle = 0x7f0900e7;
        public static int connectRing = 0x7f090092;
        public static int tvTimeLeft = 0x7f090234;
        public static int btnTrial = 0x7f090070;
        public static int bannerGuest = 0x7f090059;
        public static int tileNetwork = 0x7f09020c;
        public static int tvNetLabel = 0x7f09022c;
        public static int tvNetIp = 0x7f09022b;
        public static int statusDot = 0x7f0901e8;
        public static int btnAccount = 0x7f090067;
        public static int recyclerProfiles = 0x7f0901a0;
        public static int layoutEmpty = 0x7f090110;
        public static int btnSync = 0x7f09006f;
        public static int nav_home = 0x7f09015b;
        public static int nav_profiles = 0x7f09015f;
        public static int nav_subscription = 0x7f090160;
        public static int nav_logs = 0x7f09015d;
        public static int nav_menu = 0x7f09015e;
        public static int bottomNav = 0x7f090061;
        public static int tvUpdateTitle = 0x7f090236;
        public static int tvVersion = 0x7f090238;
        public static int tvDownload = 0x7f090224;
        public static int progressDownload = 0x7f090197;
        public static int btnUpdate = 0x7f090071;
        public static int fragment_container = 0x7f0900e0;
        public static int chipActivity = 0x7f090085;
        public static int chipErrors = 0x7f090086;
        public static int chipTech = 0x7f090087;
        public static int recyclerLogs = 0x7f09019f;
        public static int tvEmptyLogs = 0x7f090227;
        public static int btnLoginBanner = 0x7f09006d;
        public static int etUsername = 0x7f0900ce;
        public static int etPassword = 0x7f0900cd;
        public static int progressBar = 0x7f090196;
        public static int btnLater = 0x7f09006b;
        public static int tvCount = 0x7f090223;
        public static int tvMeta = 0x7f09022a;
        public static int progressSync = 0x7f090198;
        public static int tvDownloadStatus = 0x7f090225;
        public static int btnCopyLogs = 0x7f09006a;
        public static int btnShareLogs = 0x7f09006e;
        public static int btnClearLogs = 0x7f090068;
        public static int tvError = 0x7f090228;
        public static int tvEmpty = 0x7f090226;
        public static int ivUpdateIcon = 0x7f09010a;
        public static int layoutButtons = 0x7f09010f;
        public static int loader = 0x7f09011a;
        public static int topBar = 0x7f090213;
        public static int tvAppName = 0x7f09021f;
        public static int tvContactAdmin = 0x7f090222;
        public static int tvPing = 0x7f09022d;
        public static int tvSkipLogin = 0x7f090231;
        public static int tvUpload = 0x7f090237;
    }

    public static final class layout {
        private layout() {}
        public static int activity_splash = 0x7f0c001e;
        public static int fragment_home = 0x7f0c0030;
        public static int fragment_profiles = 0x7f0c0032;
        public static int fragment_logs = 0x7f0c0031;
        public static int activity_login = 0x7f0c001c;
        public static int item_profile = 0x7f0c0036;
        public static int activity_update = 0x7f0c001f;
        public static int activity_main = 0x7f0c001d;
        public static int item_log = 0x7f0c0035;
    }

    public static final class color {
        private color() {}
        public static int colorPrimaryDark = 0x7f06003d;
        public static int colorPrimary = 0x7f06003c;
        public static int colorAccent = 0x7f06003b;
        public static int ic_launcher_background = 0x7f06006f;
        public static int accent_blue = 0x7f060019;
        public static int accent_blue_dark = 0x7f06001a;
        public static int accent_blue_light = 0x7f06001b;
        public static int accent_cyan = 0x7f06001c;
        public static int badge_free = 0x7f060025;
        public static int badge_local = 0x7f060026;
        public static int bg_card = 0x7f060027;
        public static int bg_card_elevated = 0x7f060028;
        public static int bg_primary = 0x7f060029;
        public static int bg_secondary = 0x7f06002a;
        public static int bottom_nav_color = 0x7f06002b;
        public static int card_stroke = 0x7f060036;
        public static int divider = 0x7f060068;
        public static int log_bg = 0x7f060070;
        public static int log_error = 0x7f060071;
        public static int log_info = 0x7f060072;
        public static int log_ok = 0x7f060073;
        public static int log_warn = 0x7f060074;
        public static int on_accent = 0x7f060302;
        public static int premium_gold = 0x7f060303;
        public static int ripple = 0x7f06030c;
        public static int selected_bg = 0x7f060313;
        public static int status_connected = 0x7f060314;
        public static int status_connecting = 0x7f060315;
        public static int status_disconnected = 0x7f060316;
        public static int status_error = 0x7f060317;
        public static int text_hint = 0x7f06031e;
        public static int text_primary = 0x7f06031f;
        public static int text_secondary = 0x7f060320;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge_free = 0x7f080079;
        public static int bg_badge_gold = 0x7f08007a;
        public static int bg_badge_premium = 0x7f08007b;
        public static int bg_button_connect = 0x7f08007c;
        public static int bg_button_connecting = 0x7f08007d;
        public static int bg_button_disconnect = 0x7f08007e;
        public static int bg_card = 0x7f08007f;
        public static int bg_card_accent = 0x7f080080;
        public static int bg_chip = 0x7f080081;
        public static int bg_chip_selected = 0x7f080082;
        public static int bg_connect_btn = 0x7f080083;
        public static int bg_connect_btn_on = 0x7f080084;
        public static int bg_connect_ring = 0x7f080085;
        public static int bg_glow_circle = 0x7f080086;
        public static int bg_header_icon_btn = 0x7f080087;
        public static int bg_icon_tile = 0x7f080088;
        public static int bg_input = 0x7f080089;
        public static int bg_profile_normal = 0x7f08008a;
        public static int bg_profile_selected = 0x7f08008b;
        public static int bg_status_dot_off = 0x7f08008c;
        public static int bg_status_dot_on = 0x7f08008d;
        public static int bg_status_pill = 0x7f08008e;
        public static int ic_airplane = 0x7f08009c;
        public static int ic_back = 0x7f08009e;
        public static int ic_battery = 0x7f08009f;
        public static int ic_bell = 0x7f0800a0;
        public static int ic_block = 0x7f0800a1;
        public static int ic_bolt = 0x7f0800a2;
        public static int ic_chat = 0x7f0800a9;
        public static int ic_check = 0x7f0800aa;
        public static int ic_chevron = 0x7f0800ab;
        public static int ic_chevron_right = 0x7f0800ac;
        public static int ic_clear_all = 0x7f0800ad;
        public static int ic_close = 0x7f0800b0;
        public static int ic_copy = 0x7f0800b1;
        public static int ic_crown = 0x7f0800b2;
        public static int ic_delete = 0x7f0800b3;
        public static int ic_disconnect = 0x7f0800b4;
        public static int ic_dns = 0x7f0800b5;
        public static int ic_filter = 0x7f0800b6;
        public static int ic_free_tag = 0x7f0800b7;
        public static int ic_gift = 0x7f0800b8;
        public static int ic_globe = 0x7f0800b9;
        public static int ic_help = 0x7f0800ba;
        public static int ic_info = 0x7f0800bb;
        public static int ic_link = 0x7f0800bd;
        public static int ic_location = 0x7f0800be;
        public static int ic_lock = 0x7f0800bf;
        public static int ic_login = 0x7f0800c0;
        public static int ic_logout = 0x7f0800c1;
        public static int ic_mail = 0x7f0800c5;
        public static int ic_menu_list = 0x7f0800c6;
        public static int ic_nav_card = 0x7f0800cb;
        public static int ic_nav_home = 0x7f0800cc;
        public static int ic_nav_logs = 0x7f0800cd;
        public static int ic_nav_menu = 0x7f0800ce;
        public static int ic_nav_profiles = 0x7f0800cf;
        public static int ic_nav_settings = 0x7f0800d0;
        public static int ic_person = 0x7f0800d1;
        public static int ic_phone = 0x7f0800d2;
        public static int ic_play_circle = 0x7f0800d3;
        public static int ic_replay = 0x7f0800d4;
        public static int ic_search = 0x7f0800d5;
        public static int ic_share_out = 0x7f0800d7;
        public static int ic_shield = 0x7f0800d8;
        public static int ic_shield_check = 0x7f0800d9;
        public static int ic_speed = 0x7f0800da;
        public static int ic_stat_hood = 0x7f0800db;
        public static int ic_stop = 0x7f0800dc;
        public static int ic_sync = 0x7f0800dd;
        public static int ic_telegram = 0x7f0800de;
        public static int ic_theme = 0x7f0800df;
        public static int ic_update = 0x7f0800e0;
        public static int ic_user = 0x7f0800e1;
        public static int ic_vpn_key = 0x7f0800e2;
        public static int ic_wifi = 0x7f0800e3;
        public static int logo_hood = 0x7f0800e4;
        public static int splash_icon = 0x7f08012d;
    }

    public static final class raw {
        private raw() {}
        public static int vpn_connecting = 0x7f110000;
    }

    public static final class array {
        private array() {}
        public static int languages = 0x7f030000;
        public static int ss_methods = 0x7f030002;
        public static int v2ray_networks = 0x7f030003;
        public static int log_levels = 0x7f030001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f120021;
        public static int connect = 0x7f12003c;
        public static int disconnect = 0x7f120044;
        public static int status_connected = 0x7f120115;
        public static int status_connecting = 0x7f120116;
        public static int status_disconnected = 0x7f120117;
        public static int status_disconnecting = 0x7f120118;
        public static int status_error = 0x7f120119;
        public static int profiles_title = 0x7f1200fb;
        public static int add_profile = 0x7f12001e;
        public static int import_from_link = 0x7f120063;
        public static int select_server = 0x7f120106;
        public static int settings_title = 0x7f120107;
        public static int language_label = 0x7f12006c;
        public static int app_version = 0x7f120022;
        public static int cancel = 0x7f120033;
        public static int yes = 0x7f120126;
        public static int no = 0x7f1200e7;
        public static int save = 0x7f1200ff;
        public static int ok = 0x7f1200ec;
        public static int later = 0x7f12006d;
        public static int share_profile = 0x7f120108;
        public static int login_title = 0x7f120079;
        public static int error_username_required = 0x7f120050;
        public static int error_password_required = 0x7f12004f;
        public static int error_login_failed = 0x7f12004d;
        public static int error_network = 0x7f12004e;
        public static int login_button = 0x7f120078;
        public static int check_update = 0x7f120038;
        public static int update_now = 0x7f12011e;
        public static int downloading = 0x7f120048;
        public static int no_profiles = 0x7f1200e9;
        public static int profile_added = 0x7f1200f8;
        public static int configure = 0x7f12003b;
        public static int already_latest = 0x7f12001f;
        public static int invalid_url = 0x7f120068;
        public static int panel_url_label = 0x7f1200ed;
        public static int enter_link = 0x7f12004a;
        public static int use_import_file = 0x7f120120;
        public static int import_profile = 0x7f120064;
        public static int my_account = 0x7f1200e4;
        public static int logout = 0x7f12007b;
        public static int guest_mode = 0x7f12005b;
        public static int guest_mode_sub = 0x7f12005c;
        public static int free_time_left = 0x7f12005a;
        public static int ping = 0x7f1200f6;
        public static int auto_connect_label = 0x7f120025;
        public static int contact_admin = 0x7f12003e;
        public static int version = 0x7f120123;
        public static int connecting = 0x7f12003d;
        public static int disconnecting = 0x7f120045;
        public static int download = 0x7f120047;
        public static int upload = 0x7f12011f;
        public static int duration = 0x7f120049;
        public static int data_usage = 0x7f120041;
        public static int field_required = 0x7f120059;
        public static int host_hint = 0x7f12005f;
        public static int path_hint = 0x7f1200f0;
        public static int port_hint = 0x7f1200f7;
        public static int loading = 0x7f120077;
        public static int no_local_profiles = 0x7f1200e8;
        public static int copy_logs = 0x7f12003f;
        public static int clear_logs = 0x7f120039;
        public static int logs_empty = 0x7f12007d;
        public static int logs_title = 0x7f12007e;
        public static int exit_confirm = 0x7f120052;
        public static int guest_no_premium = 0x7f12005d;
        public static int sni_hint = 0x7f12010d;
        public static int username_hint = 0x7f120121;
        public static int ssh_user_hint = 0x7f120112;
        public static int ssh_pass_hint = 0x7f120111;
        public static int password_hint = 0x7f1200ee;
        public static int payload_hint = 0x7f1200f5;
        public static int slowdns_ns_hint = 0x7f12010c;
        public static int slowdns_key_hint = 0x7f12010b;
        public static int ss_password_hint = 0x7f120110;
        public static int ssl_port_hint = 0x7f120113;
        public static int proxy_host_hint = 0x7f1200fc;
        public static int proxy_port_hint = 0x7f1200fd;
        public static int obfs_hint = 0x7f1200eb;
        public static int security_vpn = 0x7f120105;
        public static int split_tunnel = 0x7f12010e;
        public static int split_tunnel_desc = 0x7f12010f;
        public static int kill_switch = 0x7f12006a;
        public static int kill_switch_desc = 0x7f12006b;
        public static int dns_label = 0x7f120046;
        public static int mtu_label = 0x7f1200e3;
        public static int exit_app = 0x7f120051;
        public static int watch_ad_for_vpn = 0x7f120125;
        public static int ad_not_ready = 0x7f12001d;
        public static int ad_loading = 0x7f12001c;
        public static int reward_granted = 0x7f1200fe;
        public static int cannot_delete_server_profile = 0x7f120034;
        public static int import_success = 0x7f120065;
        public static int sync_success = 0x7f12011b;
        public static int sync_profiles = 0x7f12011a;
        public static int export_profiles = 0x7f120054;
        public static int export_success = 0x7f120055;
        public static int saved = 0x7f120100;
        public static int profile_selected = 0x7f1200fa;
        public static int invalid_port = 0x7f120067;
        public static int invalid_mtu = 0x7f120066;
        public static int vpn_permission_denied = 0x7f120124;
        public static int no_profiles_empty = 0x7f1200ea;
        public static int hwid_label = 0x7f120061;
        public static int hwid_copied = 0x7f120060;
        public static int account_inactive = 0x7f12001b;
        public static int expires_at = 0x7f120053;
        public static int auth_hint = 0x7f120024;
        public static int profile_name_hint = 0x7f1200f9;
        public static int logout_confirm = 0x7f12007c;
        public static int country_hint = 0x7f120040;
        public static int login_to_premium = 0x7f12007a;
        public static int unsupported_link = 0x7f12011c;
        public static int update_available = 0x7f12011d;
        public static int uuid_hint = 0x7f120122;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f13000c;
        public static int SplashTheme = 0x7f13019b;
        public static int ActionBarTitle = 0x7f130000;
        public static int CustomActionBar = 0x7f130127;
        public static int ShadowCard = 0x7f13015b;
        public static int ShadowInputLayout = 0x7f13015c;
        public static int BtnSecondary = 0x7f130123;
        public static int BottomNavStyle = 0x7f130121;
        public static int BtnPrimary = 0x7f130122;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_navigation = 0x7f0e0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f150000;
    }
}
