package dev.belvovik.mobile;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int belvovik_bg_dark = 2131099681;
        public static int belvovik_bg_light = 2131099682;
    };

    public static final class drawable {

        private drawable() {
        }

        public static int ic_arrow_down = 2131230813;
        public static int ic_arrow_left = 2131230814;
        public static int ic_arrow_right = 2131230815;
        public static int ic_arrow_up = 2131230816;
        public static int ic_bell = 2131230817;
        public static int ic_bold = 2131230818;
        public static int ic_bolt = 2131230819;
        public static int ic_book = 2131230820;
        public static int ic_box = 2131230821;
        public static int ic_box_out = 2131230822;
        public static int ic_brain = 2131230823;
        public static int ic_bug = 2131230824;
        public static int ic_bulb = 2131230825;
        public static int ic_check = 2131230832;
        public static int ic_check_circle = 2131230833;
        public static int ic_clock = 2131230834;
        public static int ic_code = 2131230835;
        public static int ic_code_block = 2131230836;
        public static int ic_copy = 2131230837;
        public static int ic_dashboard = 2131230838;
        public static int ic_download = 2131230839;
        public static int ic_eraser = 2131230840;
        public static int ic_external_link = 2131230841;
        public static int ic_file = 2131230842;
        public static int ic_file_pdf = 2131230843;
        public static int ic_file_text = 2131230844;
        public static int ic_film = 2131230845;
        public static int ic_folder = 2131230846;
        public static int ic_gear = 2131230847;
        public static int ic_globe = 2131230848;
        public static int ic_grid = 2131230849;
        public static int ic_heading = 2131230850;
        public static int ic_heart = 2131230851;
        public static int ic_help_circle = 2131230852;
        public static int ic_horizontal_rule = 2131230853;
        public static int ic_image = 2131230854;
        public static int ic_info_circle = 2131230855;
        public static int ic_italic = 2131230856;
        public static int ic_launcher_background = 2131230857;
        public static int ic_launcher_foreground = 2131230858;
        public static int ic_launcher_monochrome = 2131230859;
        public static int ic_layers = 2131230860;
        public static int ic_link = 2131230861;
        public static int ic_list = 2131230862;
        public static int ic_list_ordered = 2131230863;
        public static int ic_lock = 2131230864;
        public static int ic_maximize = 2131230865;
        public static int ic_menu = 2131230866;
        public static int ic_mic = 2131230867;
        public static int ic_more_horizontal = 2131230868;
        public static int ic_music = 2131230869;
        public static int ic_notification = 2131230870;
        public static int ic_paperclip = 2131230871;
        public static int ic_pencil = 2131230872;
        public static int ic_pin = 2131230873;
        public static int ic_plus = 2131230874;
        public static int ic_power = 2131230875;
        public static int ic_puzzle = 2131230876;
        public static int ic_quote = 2131230877;
        public static int ic_redo = 2131230878;
        public static int ic_refresh = 2131230879;
        public static int ic_rocket = 2131230880;
        public static int ic_shapes = 2131230881;
        public static int ic_shard = 2131230882;
        public static int ic_smile = 2131230883;
        public static int ic_soundpop = 2131230884;
        public static int ic_sparkle = 2131230885;
        public static int ic_star = 2131230886;
        public static int ic_star_outline = 2131230887;
        public static int ic_strikethrough = 2131230888;
        public static int ic_table = 2131230889;
        public static int ic_target = 2131230890;
        public static int ic_thumbs_down = 2131230891;
        public static int ic_thumbs_up = 2131230892;
        public static int ic_undo = 2131230893;
        public static int ic_unlock = 2131230894;
        public static int ic_user = 2131230895;
        public static int ic_warning = 2131230896;
        public static int ic_workspace = 2131230897;
        public static int ic_wrench = 2131230898;
        public static int ic_x = 2131230899;
        public static int ic_zoom_in = 2131230900;
        public static int ic_zoom_out = 2131230901;
        public static int logo = 2131230902;
    };

    public static final class font {

        private font() {
        }

        public static int lexend = 2131296256;
        public static int orbitron = 2131296257;
    };

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    };

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
    };

    public static final class style {

        private style() {
        }

        public static int Theme_BelvovikMobile = 2131755277;
    };

    public static final class xml {

        private xml() {
        }

        public static int network_security_config = 2131886081;
    };
}
