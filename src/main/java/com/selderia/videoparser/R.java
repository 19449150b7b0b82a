package com.selderia.videoparser;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099695;
        public static int color_blue = 2131099696;
        public static int color_green = 2131099697;
        public static int color_orange = 2131099698;
        public static int color_primary_default = 2131099699;
        public static int color_purple = 2131099700;
        public static int color_red = 2131099701;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_bg = 2131230849;
        public static int btn_blue_bg = 2131230850;
        public static int btn_green_bg = 2131230855;
        public static int btn_purple_bg = 2131230856;
        public static int btn_small = 2131230861;
        public static int btn_white_bg = 2131230862;
        public static int button_gradient = 2131230863;
        public static int button_main = 2131230864;
        public static int dialog_background = 2131230870;
        public static int ic_launcher_background = 2131230960;
        public static int ic_launcher_foreground = 2131230961;
        public static int input_bg = 2131230971;
        public static int pay = 2131231044;
        public static int progress_bg = 2131231045;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_123_parse = 2131361904;
        public static int btn_blue = 2131361905;
        public static int btn_copy = 2131361906;
        public static int btn_copy_video = 2131361907;
        public static int btn_ct_parse = 2131361908;
        public static int btn_custom_color = 2131361909;
        public static int btn_download = 2131361910;
        public static int btn_download_file = 2131361911;
        public static int btn_download_music = 2131361912;
        public static int btn_download_video = 2131361913;
        public static int btn_dy_all = 2131361914;
        public static int btn_dyks_pic = 2131361915;
        public static int btn_fj_parse = 2131361916;
        public static int btn_green = 2131361917;
        public static int btn_ks = 2131361918;
        public static int btn_lz_parse = 2131361919;
        public static int btn_lzy_parse = 2131361920;
        public static int btn_music_parse = 2131361921;
        public static int btn_netdisk_parse = 2131361922;
        public static int btn_ok = 2131361923;
        public static int btn_orange = 2131361924;
        public static int btn_pause = 2131361925;
        public static int btn_play = 2131361926;
        public static int btn_purple = 2131361927;
        public static int btn_qs_parse = 2131361928;
        public static int btn_red = 2131361929;
        public static int btn_submit = 2131361930;
        public static int btn_video_parse = 2131361931;
        public static int btn_white = 2131361932;
        public static int btn_wy_parse = 2131361933;
        public static int btn_xhs_all = 2131361934;
        public static int card_file_info = 2131361940;
        public static int card_lyrics = 2131361941;
        public static int card_music_info = 2131361942;
        public static int et_contact = 2131362022;
        public static int et_content = 2131362023;
        public static int et_input_url = 2131362024;
        public static int et_music_input = 2131362025;
        public static int et_netdisk_url = 2131362026;
        public static int et_password = 2131362027;
        public static int iv_app_icon = 2131362131;
        public static int iv_full_image = 2131362132;
        public static int iv_image = 2131362133;
        public static int iv_music_cover = 2131362134;
        public static int iv_qrcode = 2131362135;
        public static int layout_check_update = 2131362140;
        public static int layout_progress = 2131362141;
        public static int layout_video_btn = 2131362142;
        public static int menu_about = 2131362179;
        public static int menu_donate = 2131362180;
        public static int menu_feedback = 2131362181;
        public static int menu_settings = 2131362182;
        public static int progress_bar = 2131362272;
        public static int recycler_images = 2131362278;
        public static int toolbar = 2131362387;
        public static int tv_album = 2131362402;
        public static int tv_app_name = 2131362403;
        public static int tv_artist = 2131362404;
        public static int tv_content = 2131362405;
        public static int tv_error = 2131362406;
        public static int tv_file_name = 2131362407;
        public static int tv_file_size = 2131362408;
        public static int tv_file_time = 2131362409;
        public static int tv_lyrics = 2131362410;
        public static int tv_music_status = 2131362411;
        public static int tv_parse_status = 2131362412;
        public static int tv_progress = 2131362413;
        public static int tv_save_path = 2131362414;
        public static int tv_size = 2131362415;
        public static int tv_song_name = 2131362416;
        public static int tv_speed = 2131362417;
        public static int tv_status = 2131362418;
        public static int tv_title = 2131362419;
        public static int tv_version = 2131362420;
        public static int tv_version_detail = 2131362421;
        public static int video_view = 2131362429;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_common = 2131558429;
        public static int activity_donate = 2131558430;
        public static int activity_feedback = 2131558431;
        public static int activity_fullscreen_image = 2131558432;
        public static int activity_main = 2131558433;
        public static int activity_music = 2131558434;
        public static int activity_netdisk = 2131558435;
        public static int activity_settings = 2131558436;
        public static int activity_video_parse = 2131558437;
        public static int dialog_update = 2131558456;
        public static int item_image = 2131558470;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131689472;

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

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_短视频解析工具 = 2131951736;
        public static int Theme_VideoParser = 2131952282;
        public static int Theme_短视频解析工具 = 2131952283;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;

        private xml() {
        }
    }
}
