package com.queue.queuebee;

public final class R {
    private R() {}

    public static final class anim {
        public static final int slideup = 0x7f01002c;

        private anim() {}
    }

    public static final class attr {
        public static final int metaButtonBarButtonStyle = 0x7f030301;
        public static final int metaButtonBarStyle = 0x7f030302;

        private attr() {}
    }

    public static final class color {
        public static final int black_overlay = 0x7f050021;
        public static final int blue = 0x7f050022;
        public static final int circleimageborder = 0x7f050035;
        public static final int colorAccent = 0x7f050036;
        public static final int colorPrimary = 0x7f050037;
        public static final int colorPrimaryDark = 0x7f050038;
        public static final int dark = 0x7f050044;
        public static final int darkblue = 0x7f050045;
        public static final int darkgreen = 0x7f050046;
        public static final int darkorange = 0x7f050047;
        public static final int darkpurple = 0x7f050048;
        public static final int darkred = 0x7f050049;
        public static final int deepPurple = 0x7f05004a;
        public static final int deepPurple100 = 0x7f05004b;
        public static final int deepPurple200 = 0x7f05004c;
        public static final int deepPurple300 = 0x7f05004d;
        public static final int deepPurple400 = 0x7f05004e;
        public static final int deepPurple50 = 0x7f05004f;
        public static final int deepPurple500 = 0x7f050050;
        public static final int deepPurple600 = 0x7f050051;
        public static final int deepPurple700 = 0x7f050052;
        public static final int deepPurple800 = 0x7f050053;
        public static final int deepPurple900 = 0x7f050054;
        public static final int green = 0x7f050083;
        public static final int grey = 0x7f050084;
        public static final int grey100 = 0x7f050085;
        public static final int grey200 = 0x7f050086;
        public static final int grey300 = 0x7f050087;
        public static final int grey400 = 0x7f050088;
        public static final int grey50 = 0x7f050089;
        public static final int grey500 = 0x7f05008a;
        public static final int grey600 = 0x7f05008b;
        public static final int grey700 = 0x7f05008c;
        public static final int grey800 = 0x7f05008d;
        public static final int grey900 = 0x7f05008e;
        public static final int lightBlue = 0x7f050091;
        public static final int lightBlue100 = 0x7f050092;
        public static final int lightBlue200 = 0x7f050093;
        public static final int lightBlue300 = 0x7f050094;
        public static final int lightBlue400 = 0x7f050095;
        public static final int lightBlue50 = 0x7f050096;
        public static final int lightBlue500 = 0x7f050097;
        public static final int lightBlue600 = 0x7f050098;
        public static final int lightBlue700 = 0x7f050099;
        public static final int lightBlue800 = 0x7f05009a;
        public static final int lightBlue900 = 0x7f05009b;
        public static final int misclabel = 0x7f0502f3;
        public static final int orange = 0x7f05032d;
        public static final int purple = 0x7f050336;
        public static final int red = 0x7f050337;
        public static final int redtransparent = 0x7f050338;
        public static final int whitetransparent = 0x7f050347;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int activity_vertical_margin = 0x7f060052;
        public static final int fab_margin = 0x7f060094;
        public static final int nav_header_height = 0x7f060311;
        public static final int nav_header_vertical_spacing = 0x7f060312;

        private dimen() {}
    }

    public static final class drawable {
        public static final int arrow_left = 0x7f070077;
        public static final int arrow_right = 0x7f070078;
        public static final int bottomqueue2 = 0x7f07007b;
        public static final int call = 0x7f070084;
        public static final int city = 0x7f070085;
        public static final int clock = 0x7f070086;
        public static final int comment = 0x7f070087;
        public static final int compass = 0x7f07009b;
        public static final int distance = 0x7f0700a1;
        public static final int face1_48 = 0x7f0700a2;
        public static final int face2_48 = 0x7f0700a3;
        public static final int face3_48 = 0x7f0700a4;
        public static final int face4_48 = 0x7f0700a5;
        public static final int face5_48 = 0x7f0700a6;
        public static final int favlist = 0x7f0700a7;
        public static final int favorite_no = 0x7f0700a8;
        public static final int favorite_yes = 0x7f0700a9;
        public static final int firebase_lockup_400 = 0x7f0700aa;
        public static final int ic_autorenew = 0x7f0700ae;
        public static final int ic_call = 0x7f0700af;
        public static final int ic_chevron_left = 0x7f0700b6;
        public static final int ic_chevron_right = 0x7f0700b7;
        public static final int ic_clear = 0x7f0700b8;
        public static final int ic_credit_card = 0x7f0700bb;
        public static final int ic_favorite = 0x7f0700bc;
        public static final int ic_favorite_black = 0x7f0700bd;
        public static final int ic_favorite_border = 0x7f0700be;
        public static final int ic_info = 0x7f0700bf;
        public static final int ic_location = 0x7f0700c1;
        public static final int ic_map = 0x7f0700c5;
        public static final int ic_menu_camera = 0x7f0700c6;
        public static final int ic_menu_gallery = 0x7f0700c7;
        public static final int ic_menu_manage = 0x7f0700c8;
        public static final int ic_menu_send = 0x7f0700c9;
        public static final int ic_menu_share = 0x7f0700ca;
        public static final int ic_menu_slideshow = 0x7f0700cb;
        public static final int ic_menu_submit = 0x7f0700cc;
        public static final int ic_people = 0x7f0700d4;
        public static final int ic_people_light = 0x7f0700d5;
        public static final int ic_person = 0x7f0700d6;
        public static final int ic_place = 0x7f0700d7;
        public static final int ic_right = 0x7f0700d8;
        public static final int ic_settings = 0x7f0700da;
        public static final int ic_settings_black = 0x7f0700db;
        public static final int ic_stat_ic_notification = 0x7f0700dc;
        public static final int ic_store = 0x7f0700dd;
        public static final int ic_thumb_up_black = 0x7f0700de;
        public static final int ic_thumb_up_border = 0x7f0700df;
        public static final int ic_thumb_up_border_light = 0x7f0700e0;
        public static final int ic_time = 0x7f0700e1;
        public static final int info = 0x7f0700e3;
        public static final int like_gray = 0x7f0700e4;
        public static final int like_no = 0x7f0700e5;
        public static final int like_qb = 0x7f0700e6;
        public static final int like_yes = 0x7f0700e7;
        public static final int list = 0x7f0700e8;
        public static final int logo_alert = 0x7f0700e9;
        public static final int logout = 0x7f0700ea;
        public static final int nfc = 0x7f070126;
        public static final int office_block = 0x7f070134;
        public static final int password = 0x7f070135;
        public static final int people = 0x7f070136;
        public static final int qb_logo_1 = 0x7f070137;
        public static final int qb_logo_vertical = 0x7f070138;
        public static final int qb_white = 0x7f070139;
        public static final int qr_code = 0x7f07013a;
        public static final int selector_favourite = 0x7f07013b;
        public static final int selector_likes = 0x7f07013c;
        public static final int setting = 0x7f07013d;
        public static final int shape_square_blue = 0x7f07013e;
        public static final int shape_square_outline = 0x7f07013f;
        public static final int shape_square_white = 0x7f070140;
        public static final int side_nav_bar = 0x7f070141;
        public static final int term = 0x7f070142;
        public static final int ticket = 0x7f070144;
        public static final int ticket_grey = 0x7f070145;
        public static final int ticketbk_1 = 0x7f070146;
        public static final int unknownloc = 0x7f070149;

        private drawable() {}
    }

    public static final class id {
        public static final int action_cancel = 0x7f080037;
        public static final int action_submit = 0x7f080041;
        public static final int activity_feedback_ = 0x7f080045;
        public static final int activity_main = 0x7f080046;
        public static final int activity_qr_scanner = 0x7f080047;
        public static final int appbar = 0x7f080051;
        public static final int btn_login = 0x7f080065;
        public static final int btn_requestpass = 0x7f080066;
        public static final int btn_signup = 0x7f080067;
        public static final int cb_alert = 0x7f08006a;
        public static final int chooseservicemsg = 0x7f080074;
        public static final int circleImageView = 0x7f080076;
        public static final int containerMain = 0x7f080080;
        public static final int content_home_ = 0x7f080083;
        public static final int content_ticket_ = 0x7f080084;
        public static final int drawer_layout = 0x7f0800a6;
        public static final int et_comment = 0x7f0800b5;
        public static final int et_comment1 = 0x7f0800b6;
        public static final int et_email = 0x7f0800b7;
        public static final int et_lg_email = 0x7f0800b8;
        public static final int et_lg_password = 0x7f0800b9;
        public static final int et_name = 0x7f0800ba;
        public static final int et_pass_new = 0x7f0800bb;
        public static final int et_pass_old = 0x7f0800bc;
        public static final int et_pass_renew = 0x7f0800bd;
        public static final int et_phone = 0x7f0800be;
        public static final int et_rq_password = 0x7f0800bf;
        public static final int et_su_email = 0x7f0800c0;
        public static final int et_su_name = 0x7f0800c1;
        public static final int et_su_password = 0x7f0800c2;
        public static final int et_su_password_confirm = 0x7f0800c3;
        public static final int et_su_phone = 0x7f0800c4;
        public static final int et_title = 0x7f0800c5;
        public static final int fab = 0x7f0800c9;
        public static final int fl_setting_password_border = 0x7f0800d5;
        public static final int g1 = 0x7f0800dc;
        public static final int g2 = 0x7f0800dd;
        public static final int g3 = 0x7f0800de;
        public static final int g4 = 0x7f0800df;
        public static final int imageView = 0x7f0800f5;
        public static final int imageView3 = 0x7f0800f6;
        public static final int imageView4 = 0x7f0800f7;
        public static final int imageView5 = 0x7f0800f8;
        public static final int imageView6 = 0x7f0800f9;
        public static final int imgUnknownLoc = 0x7f0800fa;
        public static final int img_brlist_rightarrow = 0x7f0800fb;
        public static final int imgview = 0x7f0800fc;
        public static final int iv_distance = 0x7f080103;
        public static final int iv_fav = 0x7f080104;
        public static final int iv_like = 0x7f080105;
        public static final int iv_settings = 0x7f080106;
        public static final int iv_waiting = 0x7f080107;
        public static final int linearContainer = 0x7f080113;
        public static final int ll_alert = 0x7f080116;
        public static final int ll_areaForget = 0x7f080117;
        public static final int ll_areaGeneral = 0x7f080118;
        public static final int ll_areaLogin = 0x7f080119;
        public static final int ll_areaPassword = 0x7f08011a;
        public static final int ll_areaRegister = 0x7f08011b;
        public static final int ll_areaSetting = 0x7f08011c;
        public static final int ll_branch_about = 0x7f08011d;
        public static final int ll_branch_fav = 0x7f08011e;
        public static final int ll_branch_like = 0x7f08011f;
        public static final int ll_branchinfo = 0x7f080120;
        public static final int ll_branchnotfound = 0x7f080121;
        public static final int ll_details = 0x7f080122;
        public static final int ll_loading = 0x7f080123;
        public static final int ll_qinfo = 0x7f080124;
        public static final int ll_setting_general = 0x7f080125;
        public static final int ll_setting_logout = 0x7f080126;
        public static final int ll_setting_password = 0x7f080127;
        public static final int ll_setting_privacy = 0x7f080128;
        public static final int ll_thumbnail = 0x7f080129;
        public static final int nav_commentqb = 0x7f080165;
        public static final int nav_favourite = 0x7f080166;
        public static final int nav_history = 0x7f080167;
        public static final int nav_list = 0x7f080168;
        public static final int nav_map = 0x7f080169;
        public static final int nav_nfc = 0x7f08016a;
        public static final int nav_rating = 0x7f08016b;
        public static final int nav_scan = 0x7f08016c;
        public static final int nav_ticket1 = 0x7f08016d;
        public static final int nav_ticket2 = 0x7f08016e;
        public static final int nav_view = 0x7f08016f;
        public static final int progressBar2 = 0x7f08019f;
        public static final int progressBar3 = 0x7f0801a0;
        public static final int progressBar4 = 0x7f0801a1;
        public static final int qos_left_arrow = 0x7f0801a4;
        public static final int qos_question = 0x7f0801a5;
        public static final int qos_region = 0x7f0801a6;
        public static final int qos_right_arrow = 0x7f0801a7;
        public static final int rb_country = 0x7f0801aa;
        public static final int rv_country = 0x7f0801b4;
        public static final int rv_fav = 0x7f0801b5;
        public static final int rv_history = 0x7f0801b6;
        public static final int rv_list = 0x7f0801b7;
        public static final int rv_recent = 0x7f0801b8;
        public static final int rv_service = 0x7f0801b9;
        public static final int sign_in_button = 0x7f0801d6;
        public static final int spinner = 0x7f0801e0;
        public static final int spinnerImage = 0x7f0801e1;
        public static final int spinnerTextView = 0x7f0801e2;
        public static final int spinnerTitle = 0x7f0801e3;
        public static final int spinnerrow = 0x7f0801e4;
        public static final int supportMapFragment = 0x7f0801f8;
        public static final int surfaceView = 0x7f0801f9;
        public static final int tableRow1 = 0x7f0801fb;
        public static final int textView14 = 0x7f080211;
        public static final int textView2 = 0x7f080212;
        public static final int textView5 = 0x7f080213;
        public static final int textView6 = 0x7f080214;
        public static final int textView7 = 0x7f080215;
        public static final int textView8 = 0x7f080216;
        public static final int toolbar = 0x7f080225;
        public static final int tvBranchAddress = 0x7f080234;
        public static final int tvBranchName = 0x7f080235;
        public static final int tv_address = 0x7f080236;
        public static final int tv_alert = 0x7f080237;
        public static final int tv_backtologin = 0x7f080238;
        public static final int tv_cancelrequetpass = 0x7f080239;
        public static final int tv_country = 0x7f08023a;
        public static final int tv_current_attending = 0x7f08023b;
        public static final int tv_currentnumber = 0x7f08023c;
        public static final int tv_distance = 0x7f08023d;
        public static final int tv_estcalltime = 0x7f08023e;
        public static final int tv_estwaittm = 0x7f08023f;
        public static final int tv_feedback = 0x7f080240;
        public static final int tv_gotorequestpassword = 0x7f080241;
        public static final int tv_guestlogin = 0x7f080242;
        public static final int tv_issuetime = 0x7f080243;
        public static final int tv_lastupdate = 0x7f080244;
        public static final int tv_like = 0x7f080245;
        public static final int tv_loadingmsg = 0x7f080246;
        public static final int tv_message = 0x7f080247;
        public static final int tv_name = 0x7f080248;
        public static final int tv_queuenumber = 0x7f080249;
        public static final int tv_save_general = 0x7f08024a;
        public static final int tv_save_password = 0x7f08024b;
        public static final int tv_service = 0x7f08024c;
        public static final int tv_signupnewuser = 0x7f08024d;
        public static final int tv_statusdot = 0x7f08024e;
        public static final int tv_statusdotbgrn = 0x7f08024f;
        public static final int tv_toolbarTitle = 0x7f080250;
        public static final int tv_ttllike = 0x7f080251;
        public static final int tv_version = 0x7f080252;
        public static final int tv_waiting = 0x7f080253;
        public static final int tv_waitposition = 0x7f080254;
        public static final int tvleft_email = 0x7f080255;
        public static final int tvleft_username = 0x7f080256;
        public static final int tvqbwebsite = 0x7f080257;
        public static final int viewPager = 0x7f08025d;

        private id() {}
    }

    public static final class layout {
        public static final int __spinner_rows = 0x7f0b0000;
        public static final int _adapter_branch = 0x7f0b0001;
        public static final int _adapter_branches = 0x7f0b0002;
        public static final int activity_branch_ = 0x7f0b001f;
        public static final int activity_camera_scanner = 0x7f0b0020;
        public static final int activity_choose_country = 0x7f0b0021;
        public static final int activity_feedback_ = 0x7f0b0022;
        public static final int activity_feedbackonqb_ = 0x7f0b0023;
        public static final int activity_home_ = 0x7f0b0024;
        public static final int activity_home__scanner = 0x7f0b0025;
        public static final int activity_login_ = 0x7f0b0026;
        public static final int activity_main = 0x7f0b0027;
        public static final int activity_settings_ = 0x7f0b0028;
        public static final int activity_ticket_ = 0x7f0b0029;
        public static final int adapter_branch = 0x7f0b002a;
        public static final int adapter_branches = 0x7f0b002b;
        public static final int adapter_country = 0x7f0b002c;
        public static final int adapter_recent = 0x7f0b002d;
        public static final int adapter_service = 0x7f0b002e;
        public static final int adapter_services = 0x7f0b002f;
        public static final int app_bar_home_ = 0x7f0b0030;
        public static final int border_list = 0x7f0b0031;
        public static final int border_set = 0x7f0b0032;
        public static final int content_feedback = 0x7f0b0035;
        public static final int content_home_ = 0x7f0b0036;
        public static final int content_ticket_ = 0x7f0b0037;
        public static final int feedback_content = 0x7f0b0048;
        public static final int fragment_home__commentqb = 0x7f0b0049;
        public static final int fragment_home__favourite = 0x7f0b004a;
        public static final int fragment_home__history = 0x7f0b004b;
        public static final int fragment_home__list = 0x7f0b004c;
        public static final int fragment_home__maps = 0x7f0b004d;
        public static final int fragment_home__recent = 0x7f0b004e;
        public static final int nav_header_home_ = 0x7f0b0084;
        public static final int spinner_drop_list = 0x7f0b008e;
        public static final int spinner_drop_title = 0x7f0b008f;
        public static final int spinner_rows = 0x7f0b0090;

        private layout() {}
    }

    public static final class menu {
        public static final int _activity_home__drawer = 0x7f0d0000;
        public static final int activity_home__drawer = 0x7f0d0001;
        public static final int feedbackmenu = 0x7f0d0002;
        public static final int home_ = 0x7f0d0003;
        public static final int ticketmenu = 0x7f0d0004;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static final int action_settings = 0x7f11001b;
        public static final int app_name = 0x7f11001f;
        public static final int apply_change = 0x7f110021;
        public static final int button_OK = 0x7f110028;
        public static final int calling_wstt = 0x7f110030;
        public static final int dummy_button = 0x7f110049;
        public static final int dummy_content = 0x7f11004a;
        public static final int failed_get_ticket = 0x7f110050;
        public static final int google_maps_key = 0x7f11005a;
        public static final int hello_blank_fragment = 0x7f11005c;
        public static final int info_editor_init_error = 0x7f11005f;
        public static final int info_new_tag_found = 0x7f110060;
        public static final int info_no_external_storage = 0x7f110061;
        public static final int info_no_tag_found = 0x7f110062;
        public static final int info_no_vb_in_dump = 0x7f110063;
        public static final int info_not_16_byte = 0x7f110064;
        public static final int info_not_hex_data = 0x7f110065;
        public static final int info_valid_dump_not_16_bytes = 0x7f110066;
        public static final int info_valid_dump_not_4_or_16_lines = 0x7f110067;
        public static final int info_valid_dump_not_hex = 0x7f110068;
        public static final int login_with_google = 0x7f11006a;
        public static final int navigation_drawer_close = 0x7f1100cf;
        public static final int navigation_drawer_open = 0x7f1100d0;
        public static final int question_current_location = 0x7f1100d7;
        public static final int queuebeewebsite = 0x7f1100d8;
        public static final int signin_required = 0x7f1100df;
        public static final int title_activity_choose_country = 0x7f1100e1;
        public static final int title_activity_choosecountry = 0x7f1100e2;
        public static final int title_activity_home_ = 0x7f1100e3;
        public static final int title_activity_settings_ = 0x7f1100e4;
        public static final int title_activity_ticket_ = 0x7f1100e5;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f12000b;
        public static final int AppTheme_AppBarOverlay = 0x7f12000c;
        public static final int AppTheme_AppBarOverlay2 = 0x7f12000d;
        public static final int AppTheme_PopupOverlay = 0x7f12000e;
        public static final int FullscreenActionBarStyle = 0x7f120126;
        public static final int FullscreenTheme = 0x7f120127;
        public static final int TitleBar = 0x7f1202ed;

        private style() {}
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0x00000000;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0x00000001;
        public static final int[] ButtonBarContainerTheme = {
            R.attr.metaButtonBarButtonStyle, R.attr.metaButtonBarStyle
        };

        private styleable() {}
    }

    public static final class xml {
        public static final int nfc_tech_filter = 0x7f140001;

        private xml() {}
    }
}
