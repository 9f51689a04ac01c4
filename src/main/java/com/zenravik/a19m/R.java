package com.zenravik.a19m;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int rotate = 2130772012;
        public static int slide_in_bottom = 2130772013;
        public static int slide_out_bottom = 2130772014;

        private anim() {
        }
    }

    public static final class color {
        public static int background = 2131099677;
        public static int background1 = 2131099678;
        public static int black = 2131099683;
        public static int ic_launcher_background = 2131099752;
        public static int love_red = 2131099753;
        public static int purple_200 = 2131100390;
        public static int purple_500 = 2131100391;
        public static int purple_700 = 2131100392;
        public static int teal_200 = 2131100405;
        public static int teal_700 = 2131100406;
        public static int white = 2131100409;

        private color() {
        }
    }

    public static final class dimen {
        public static int text_big = 2131166013;
        public static int text_medium = 2131166014;
        public static int text_small = 2131166015;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_circle_black = 2131230842;
        public static int bg_dialog = 2131230843;
        public static int bg_edittext = 2131230844;
        public static int bg_logout_btn = 2131230845;
        public static int bg_month_selector = 2131230846;
        public static int bg_pay_button = 2131230847;
        public static int bg_recharge_item = 2131230848;
        public static int bg_round_image = 2131230849;
        public static int bottom_nav_item_bg = 2131230850;
        public static int btn_save_bg = 2131230859;
        public static int button_rounded_corners = 2131230860;
        public static int button_selector = 2131230861;
        public static int check_false = 2131230862;
        public static int check_true = 2131230863;
        public static int circle_background = 2131230864;
        public static int circle_bg = 2131230865;
        public static int classroom = 2131230866;
        public static int custom_progress_bar = 2131230867;
        public static int custom_progress_bar_hot = 2131230868;
        public static int dot_unselected = 2131230874;
        public static int dynamic = 2131230875;
        public static int edittext_rounded_corners = 2131230876;
        public static int emoji_happy_face = 2131230877;
        public static int file_paths = 2131230957;
        public static int ic_back_black = 2131230960;
        public static int ic_back_custom = 2131230961;
        public static int ic_close = 2131230964;
        public static int ic_download = 2131230965;
        public static int ic_favorite_off = 2131230966;
        public static int ic_favorite_on = 2131230967;
        public static int ic_horizontal = 2131230968;
        public static int ic_launcher_background = 2131230970;
        public static int ic_launcher_foreground = 2131230971;
        public static int ic_loading = 2131230972;
        public static int ic_multi_image = 2131230980;
        public static int ic_radio_checked = 2131230981;
        public static int ic_radio_unchecked = 2131230982;
        public static int ic_save = 2131230983;
        public static int linearbor = 2131230985;
        public static int logo = 2131230986;
        public static int love = 2131230987;
        public static int menu1 = 2131231010;
        public static int menu2 = 2131231011;
        public static int menu3 = 2131231012;
        public static int motion = 2131231013;
        public static int motion_rand_duration = 2131231014;
        public static int motion_video_time = 2131231015;
        public static int pause = 2131231066;
        public static int placeholder = 2131231067;
        public static int player = 2131231068;
        public static int ripple_time_selector = 2131231070;
        public static int rounded_box_gray = 2131231071;
        public static int rounded_white_bg = 2131231072;
        public static int seekbar_progress = 2131231073;
        public static int seekbar_thumb = 2131231074;
        public static int selector_radio = 2131231075;
        public static int selector_row_background = 2131231076;
        public static int setting = 2131231077;
        public static int slider_indicator_selected = 2131231078;
        public static int slider_indicator_selector = 2131231079;
        public static int slider_indicator_unselected = 2131231080;
        public static int stow = 2131231081;
        public static int tag_background = 2131231082;
        public static int thick_progress_bar = 2131231084;
        public static int thick_progress_bar_hot = 2131231085;
        public static int year_underline = 2131231088;

        private drawable() {
        }
    }

    public static final class id {
        public static int MaterialCardView = 2131361802;
        public static int actionTab = 2131361854;
        public static int action_save = 2131361872;
        public static int avatar = 2131361894;
        public static int avatarImage = 2131361895;
        public static int avatar_container = 2131361896;
        public static int bg_month = 2131361902;
        public static int bottomButtons = 2131361905;
        public static int bt_login = 2131361910;
        public static int bt_look = 2131361911;
        public static int btnClose = 2131361912;
        public static int btnOpen = 2131361913;
        public static int btnPause = 2131361914;
        public static int btnView = 2131361915;
        public static int btn_back = 2131361916;
        public static int btn_download = 2131361917;
        public static int btn_favorite = 2131361918;
        public static int btn_fullscreen = 2131361919;
        public static int btn_login = 2131361920;
        public static int btn_logout = 2131361921;
        public static int btn_pay = 2131361922;
        public static int btn_save = 2131361923;
        public static int btn_submit = 2131361924;
        public static int buy_num = 2131361926;
        public static int cb_agree = 2131361932;
        public static int classinfo = 2131361945;
        public static int classroom = 2131361946;
        public static int content = 2131361957;
        public static int contentLayout = 2131361958;
        public static int countdown = 2131361964;
        public static int cover = 2131361966;
        public static int coverTime = 2131361967;
        public static int dataContainer = 2131361973;
        public static int difficultyBox = 2131361987;
        public static int duration = 2131362004;
        public static int durationBox = 2131362005;
        public static int durationText = 2131362006;
        public static int dynamic_root = 2131362007;
        public static int et_code = 2131362021;
        public static int et_code1 = 2131362022;
        public static int et_code2 = 2131362023;
        public static int et_code3 = 2131362024;
        public static int et_code4 = 2131362025;
        public static int et_phone = 2131362026;
        public static int et_pwd = 2131362027;
        public static int et_username = 2131362028;
        public static int face = 2131362081;
        public static int fragment_container = 2131362099;
        public static int header_container = 2131362112;
        public static int header_root = 2131362113;
        public static int icon_textview = 2131362123;
        public static int image = 2131362127;
        public static int imagePager = 2131362128;
        public static int imageView = 2131362129;
        public static int imageViewLogo = 2131362130;
        public static int imagesRecyclerView = 2131362131;
        public static int infoBoxes = 2131362137;
        public static int ivPlayPause = 2131362143;
        public static int iv_cover = 2131362144;
        public static int joinPwd = 2131362146;
        public static int layout_clear_cache = 2131362151;
        public static int layout_my_dynamic = 2131362152;
        public static int layout_my_motion = 2131362153;
        public static int layout_my_stow_dynamic = 2131362154;
        public static int layout_user_upname = 2131362155;
        public static int layout_user_uppwd = 2131362156;
        public static int loadingContainer = 2131362166;
        public static int loadingIcon = 2131362167;
        public static int loadingLayout = 2131362168;
        public static int md_image = 2131362197;
        public static int md_video_duration = 2131362198;
        public static int mobile = 2131362204;
        public static int money = 2131362205;
        public static int motion_root = 2131362213;
        public static int my = 2131362238;
        public static int myDynamicRecyclerView = 2131362239;
        public static int myMotionRecyclerView = 2131362240;
        public static int myRechargeRecyclerView = 2131362241;
        public static int myStowDynamicRecyclerView = 2131362242;
        public static int my_classroom = 2131362243;
        public static int my_recharge = 2131362244;
        public static int my_settings = 2131362245;
        public static int name = 2131362246;
        public static int nav_view = 2131362247;
        public static int nickname = 2131362258;
        public static int pay_item_id = 2131362297;
        public static int photoView = 2131362300;
        public static int playerView = 2131362302;
        public static int progressBar = 2131362310;
        public static int progressBarBackground = 2131362311;
        public static int progressText = 2131362312;
        public static int quantityBox = 2131362315;
        public static int randConstraintLayout = 2131362317;
        public static int randCover = 2131362318;
        public static int rb_option = 2131362320;
        public static int recycler_item = 2131362322;
        public static int rootLayout = 2131362330;
        public static int row_root = 2131362333;
        public static int rvData = 2131362336;
        public static int rvYear = 2131362337;
        public static int scrollView = 2131362346;
        public static int seekBar = 2131362359;
        public static int sliderIndicator = 2131362375;
        public static int sound = 2131362380;
        public static int stage1View = 2131362395;
        public static int stage2View = 2131362396;
        public static int stage3View = 2131362397;
        public static int stageDescription = 2131362398;
        public static int swipeRefreshLayout = 2131362413;
        public static int swipe_refresh = 2131362414;
        public static int tabLayout = 2131362416;
        public static int teachRecyclerView = 2131362431;
        public static int textView = 2131362439;
        public static int toolbar = 2131362456;
        public static int toolbar_title = 2131362457;
        public static int tvCurrentTime = 2131362469;
        public static int tvDownloadStatus = 2131362470;
        public static int tvDownloadTitle = 2131362471;
        public static int tvIndex = 2131362472;
        public static int tvLoading = 2131362473;
        public static int tvProgress = 2131362474;
        public static int tvTotalTime = 2131362475;
        public static int tv_cache_size = 2131362476;
        public static int tv_calories = 2131362477;
        public static int tv_class = 2131362478;
        public static int tv_class_name = 2131362479;
        public static int tv_class_time = 2131362480;
        public static int tv_coach_name = 2131362481;
        public static int tv_description = 2131362482;
        public static int tv_joinphone = 2131362483;
        public static int tv_month = 2131362484;
        public static int tv_phone = 2131362485;
        public static int tv_price = 2131362486;
        public static int tv_send_code = 2131362487;
        public static int tv_status = 2131362488;
        public static int tv_timer = 2131362490;
        public static int tv_title = 2131362491;
        public static int tv_version = 2131362492;
        public static int tv_xieyi = 2131362493;
        public static int tv_year = 2131362494;
        public static int underline = 2131362496;
        public static int username = 2131362501;
        public static int videoPoster = 2131362503;
        public static int video_duration = 2131362505;
        public static int viewPager = 2131362506;
        public static int xgRecyclerView = 2131362525;
        public static int year_indicator = 2131362526;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_class_details = 2131558428;
        public static int activity_classroom = 2131558429;
        public static int activity_dynamic = 2131558430;
        public static int activity_image_pager = 2131558431;
        public static int activity_image_pager_item = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_loginpwd = 2131558434;
        public static int activity_main = 2131558435;
        public static int activity_motion = 2131558436;
        public static int activity_motionplay_video = 2131558437;
        public static int activity_my_classroom = 2131558438;
        public static int activity_play_video = 2131558439;
        public static int activity_sendcode = 2131558440;
        public static int activity_splash = 2131558441;
        public static int activity_stow_dynamic_list = 2131558442;
        public static int classroom_item = 2131558443;
        public static int classroom_resource_item = 2131558444;
        public static int dialog_download = 2131558461;
        public static int dialog_multi_download = 2131558462;
        public static int dynamic_item = 2131558463;
        public static int fragment_my = 2131558475;
        public static int fragment_settings = 2131558476;
        public static int fragment_settings_upname = 2131558477;
        public static int fragment_settings_uppwd = 2131558478;
        public static int fragment_sound = 2131558479;
        public static int item_footer = 2131558481;
        public static int item_image_slider = 2131558482;
        public static int item_month = 2131558483;
        public static int item_year = 2131558484;
        public static int item_year_indicator = 2131558485;
        public static int motion_detail = 2131558511;
        public static int motion_detail_rand = 2131558512;
        public static int motion_item = 2131558513;
        public static int motion_teach_list = 2131558514;
        public static int my_dynamic = 2131558547;
        public static int my_dynamic_item = 2131558548;
        public static int my_motion = 2131558549;
        public static int my_motion_item = 2131558550;
        public static int my_recharge = 2131558551;
        public static int my_recharge_item = 2131558552;
        public static int sound_dynamic_data_item = 2131558589;
        public static int sound_dynamic_data_item_item = 2131558590;
        public static int view_year_month_header = 2131558592;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;
        public static int motion_course_detail = 2131689473;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int dynamic_love = 2131886121;
        public static int hello_blank_fragment = 2131886182;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_FullScreen = 2131951627;
        public static int CustomButtonStyle = 2131951908;
        public static int DialogBottomAnimation = 2131951909;
        public static int HorizontalProgressBarStyle = 2131951942;
        public static int MyDownloadDialog = 2131951963;
        public static int MyMotionActivity = 2131951964;
        public static int NoBarTheme = 2131951965;
        public static int Theme_19m = 2131952215;
        public static int ToolbarTitleText = 2131952432;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int preferences = 2132082691;

        private xml() {
        }
    }
}
