package org.melvovik.drawcomic;

/** Auto-generated resource IDs. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int purple_200 = 0x7f020007;

        public static int purple_500 = 0x7f020008;

        public static int purple_700 = 0x7f020009;

        public static int teal_200 = 0x7f02000a;

        public static int teal_700 = 0x7f02000b;

        public static int black = 0x7f020002;

        public static int white = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f040008;

        public static int ic_launcher_foreground = 0x7f040009;

        public static int ic_launcher_art = 0x7f040007;

        public static int ic_reference_to_corner = 0x7f04000a;

        public static int ic_tool_eraser = 0x7f04000b;

        public static int ic_back_ios_new = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;

        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;

        public static int label_free = 0x7f090038;

        public static int settings_pro_info = 0x7f09008d;

        public static int settings_website_value = 0x7f090092;

        public static int settings_contact = 0x7f090087;

        public static int settings_more_apps_value = 0x7f09008a;

        public static int settings_more_apps = 0x7f090089;

        public static int settings_contact_value = 0x7f090088;

        public static int settings_about = 0x7f090086;

        public static int settings_output = 0x7f09008c;

        public static int reference_mode_background = 0x7f09007e;

        public static int reference_mode_corner = 0x7f09007f;

        public static int reference_mode_hidden = 0x7f090080;

        public static int reference_resize = 0x7f090081;

        public static int settings_trace_image_opacity = 0x7f090090;

        public static int settings_trace_image_opacity_hint = 0x7f090091;

        public static int settings_official_website = 0x7f09008b;

        public static int command_undo = 0x7f09001b;

        public static int command_redo = 0x7f09001a;

        public static int document_library_title = 0x7f090025;

        public static int settings_toolbar_side = 0x7f09008f;

        public static int content_description_reference_toggle = 0x7f09001c;

        public static int go_pro_to_unlock_all_content_and_features = 0x7f090029;

        public static int export_failed_message = 0x7f090027;

        public static int export_failed_title = 0x7f090028;

        public static int side_right = 0x7f0900a3;

        public static int side_left = 0x7f0900a2;

        public static int trace_library_title = 0x7f0900c3;

        public static int trace_library_refresh_now = 0x7f0900c2;

        public static int trace_library_auto_refresh = 0x7f0900c0;

        public static int trace_library_back = 0x7f0900c1;

        public static int tool_size = 0x7f0900b8;

        public static int tool_save = 0x7f0900b6;

        public static int tool_gel_pen = 0x7f0900b4;

        public static int tool_watercolor = 0x7f0900b9;

        public static int tool_crayon = 0x7f0900b1;

        public static int command_pick_template = 0x7f090019;

        public static int palette_pin_format = 0x7f090078;

        public static int stripe_invalid_code = 0x7f0900a9;

        public static int palette_add_color = 0x7f090074;

        public static int palette_remove_color = 0x7f09007a;

        public static int palette_remove = 0x7f090079;

        public static int stripe_network_error = 0x7f0900aa;

        public static int stripe_restore_failed = 0x7f0900ab;

        public static int stripe_restore_instructions = 0x7f0900ac;

        public static int stripe_return_to_app = 0x7f0900ad;

        public static int content_description_save = 0x7f09001e;

        public static int sheet_custom_color = 0x7f09009f;

        public static int pro_user = 0x7f09007b;

        public static int tool_export = 0x7f0900b3;

        public static int settings_share_image = 0x7f09008e;

        public static int sheet_colors_title = 0x7f09009e;

        public static int palette_move = 0x7f090077;

        public static int apply = 0x7f090002;

        public static int tool_settings = 0x7f0900b7;

        public static int content_description_resize_reference = 0x7f09001d;

        public static int sheet_custom_palette = 0x7f0900a0;

        public static int save_failed_message = 0x7f090082;

        public static int save_permission_denied = 0x7f090083;

        public static int trace_picker_empty = 0x7f0900c5;

        public static int palette_custom_color = 0x7f090075;

        public static int iap_unlocked = 0x7f090035;

        public static int tool_eraser = 0x7f0900b2;

        public static int category_boys = 0x7f09000d;

        public static int trace_picker_loading = 0x7f0900c6;

        public static int custom_color_saturation = 0x7f090022;

        public static int command_clear = 0x7f090018;

        public static int close = 0x7f090015;

        public static int sheet_color_family_sage = 0x7f09009a;

        public static int sheet_brush_color_title = 0x7f090093;

        public static int sheet_color_family_rose = 0x7f090099;

        public static int tool_pencil = 0x7f0900b5;

        public static int iap_status_not_purchased = 0x7f090033;

        public static int sheet_color_family_neutral = 0x7f090097;

        public static int iap_price = 0x7f09002c;

        public static int sheet_brushes_title = 0x7f090094;

        public static int topic_catalog_load_failed = 0x7f0900bd;

        public static int trace_picker_album = 0x7f0900c4;

        public static int category_chibi_animals = 0x7f09000f;

        public static int iap_restore = 0x7f090031;

        public static int iap_restore_success = 0x7f090032;

        public static int category_daily_items = 0x7f090010;

        public static int custom_color_brightness = 0x7f090020;

        public static int sheet_edit_palette = 0x7f0900a1;

        public static int palette_edit_hint = 0x7f090076;

        public static int iap_product_not_found = 0x7f09002e;

        public static int category_landmarks = 0x7f090012;

        public static int trace_picker_title = 0x7f0900c7;

        public static int sheet_color_family_sunset = 0x7f09009b;

        public static int topic_catalog_loading = 0x7f0900be;

        public static int canvas_no_template = 0x7f09000b;

        public static int category_ancient = 0x7f09000c;

        public static int topic_catalog_empty = 0x7f0900bc;

        public static int category_vehicles = 0x7f090014;

        public static int category_chibi = 0x7f09000e;

        public static int category_plants = 0x7f090013;

        public static int category_girls = 0x7f090011;

        public static int sheet_color_family_honey = 0x7f090095;

        public static int sheet_color_family_indigo = 0x7f090096;

        public static int sheet_color_family_ocean = 0x7f090098;

        public static int sheet_colors_basic = 0x7f09009c;

        public static int iap_buy_now = 0x7f09002a;

        public static int custom_color_hue = 0x7f090021;

        public static int save_success_message = 0x7f090084;

        public static int iap_loading = 0x7f09002b;

        public static int sheet_colors_curated = 0x7f09009d;

        public static int iap_product_id = 0x7f09002d;

        public static int content_description_share = 0x7f09001f;

        public static int iap_purchase_pending = 0x7f09002f;

        public static int topic_catalog_refresh_hint = 0x7f0900bf;

        public static int iap_purchase_success = 0x7f090030;

        public static int iap_title = 0x7f090034;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TraceDrawing = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0c0001;

        public static int backup_rules = 0x7f0c0000;

        public static int share_paths = 0x7f0c0002;
    }
}
