package com.dranotia.mstwayfindingkit;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int sdkToken = 2130969572;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int blue = 2131099683;
        public static final int center_blue = 2131099703;
        public static final int colorAccent = 2131099707;
        public static final int colorPrimary = 2131099709;
        public static final int colorPrimaryDark = 2131099710;
        public static final int grey = 2131099784;
        public static final int highlight_unit_layer = 2131099785;
        public static final int highlight_unit_layer_stroke = 2131099786;
        public static final int red_button = 2131100456;
        public static final int red_path = 2131100457;
        public static final int vb_color = 2131100479;
        public static final int white = 2131100490;
        public static final int zone_color = 2131100491;

        private color() {
        }
    }

    public static final class drawable {
        public static final int amenity = 2131230842;
        public static final int arrow_down = 2131230845;
        public static final int bluedot = 2131230855;
        public static final int bluedot_flashlight = 2131230856;
        public static final int bluedot_ring = 2131230857;
        public static final int cancel = 2131230870;
        public static final int center = 2131230871;
        public static final int check = 2131230872;
        public static final int close_img = 2131230877;
        public static final int computer = 2131230898;
        public static final int floor = 2131230915;
        public static final int ic_search_black = 2131230958;
        public static final int lock = 2131230983;
        public static final int microscope = 2131231009;
        public static final int mist = 2131231011;
        public static final int nav_search_background = 2131231052;
        public static final int nav_search_destination_background = 2131231053;
        public static final int notification = 2131231059;
        public static final int pin = 2131231074;
        public static final int rounded_square = 2131231084;
        public static final int rounded_square_button = 2131231085;
        public static final int rounded_square_button_red = 2131231086;
        public static final int search = 2131231089;
        public static final int small_notification = 2131231097;
        public static final int unlock = 2131231116;
        public static final int wayfinding = 2131231131;
        public static final int zoomin = 2131231136;
        public static final int zoomout = 2131231137;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bluedot_flashlight = 2131361899;
        public static final int bluedot_flashlight_image = 2131361900;
        public static final int bluedot_layout = 2131361901;
        public static final int bluedot_ring = 2131361902;
        public static final int cancel = 2131361935;
        public static final int cancel_route_button = 2131361938;
        public static final int center_iv = 2131361945;
        public static final int current_floor = 2131361977;
        public static final int destination_image = 2131361996;
        public static final int destination_name = 2131361997;
        public static final int destination_search = 2131361998;
        public static final int done = 2131362008;
        public static final int end_route_button = 2131362042;
        public static final int fl_destinations = 2131362066;
        public static final int fl_progress_bar = 2131362067;
        public static final int floor_close = 2131362070;
        public static final int floor_item = 2131362071;
        public static final int floor_item_drop = 2131362072;
        public static final int floor_item_drop_level_indicator = 2131362073;
        public static final int floor_iv = 2131362074;
        public static final int floor_selector_spinner = 2131362075;
        public static final int floorplan_bluedot = 2131362076;
        public static final int floorplan_image = 2131362077;
        public static final int floorplan_layout = 2131362078;
        public static final int floorplan_zoomlayout = 2131362079;
        public static final int inner_ll_navigation_route = 2131362163;
        public static final int ll_floating_menu = 2131362209;
        public static final int ll_floor_selector = 2131362210;
        public static final int lock_iv = 2131362232;
        public static final int main_ll_navigation_route = 2131362236;
        public static final int navigate_route_button = 2131362308;
        public static final int no_match_found = 2131362321;
        public static final int progressBar = 2131362379;
        public static final int progress_bar = 2131362380;
        public static final int recycler_view = 2131362396;
        public static final int search_close = 2131362424;
        public static final int search_iv = 2131362429;
        public static final int stage = 2131362470;
        public static final int txt_error = 2131362563;
        public static final int webView = 2131362649;
        public static final int zoomin_iv = 2131362665;
        public static final int zoomout_iv = 2131362666;

        private id() {
        }
    }

    public static final class layout {
        public static final int destinations_items = 2131558467;
        public static final int floating_menu = 2131558481;
        public static final int floating_navigation = 2131558482;
        public static final int floor_selector = 2131558483;
        public static final int floor_selector_spinner_item = 2131558484;
        public static final int floor_selector_spinner_item_dropdown = 2131558485;
        public static final int fragment_destinations = 2131558489;
        public static final int fragment_zentario_map = 2131558492;
        public static final int fragment_micello_map = 2131558497;
        public static final int fragment_mist_map = 2131558498;
        public static final int full_screen_loader = 2131558518;

        private layout() {
        }
    }

    public static final class string {
        public static final int about = 2131951648;
        public static final int app_name = 2131951668;
        public static final int bluedot_flashlight = 2131951677;
        public static final int cancel = 2131951696;
        public static final int close = 2131951708;
        public static final int current_level = 2131951732;
        public static final int current_level_placeholder = 2131951733;
        public static final int destinations = 2131951748;
        public static final int done = 2131951757;
        public static final int end_route = 2131951766;
        public static final int floorplan_bluedot = 2131951788;
        public static final int home = 2131951802;
        public static final int mist_wayfindingkit_version = 2131951866;
        public static final int navigate = 2131951933;
        public static final int navigation_drawer_close = 2131951934;
        public static final int navigation_drawer_open = 2131951935;
        public static final int notifications = 2131951948;
        public static final int search_for_a_destination = 2131952005;
        public static final int settings = 2131952018;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2132017163;
        public static final int AppTheme_AppBarOverlay = 2132017164;
        public static final int AppTheme_NoActionBar = 2132017165;
        public static final int AppTheme_PopupOverlay = 2132017166;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] MistMapWidgetStyle = {2130969572};
        public static final int MistMapWidgetStyle_sdkToken = 0;

        private styleable() {
        }
    }
}
