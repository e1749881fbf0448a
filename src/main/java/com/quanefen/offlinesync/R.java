package com.quanefen.offlinesync;

public final class R {
    private R() {}

    public static final class layout {
        public static int screen_server_connection = 0x7f070029;
        public static int screen_download_key = 0x7f070025;
        public static int screen_licence_security = 0x7f070027;
        public static int layout_popup_header = 0x7f070012;
        public static int screen_login = 0x7f070028;
        public static int screen_first_password = 0x7f070026;
        public static int screen_dashboard = 0x7f070024;
        public static int screen_account_ledger = 0x7f070022;

        public static int dialog_select_database = 0x7f07000c;
        public static int row_select_database = 0x7f07001e;
        public static int dialog_change_password = 0x7f070001;
        public static int dialog_select_distribution = 0x7f07000d;
        public static int row_select_distribution = 0x7f07001f;
        public static int dialog_ledger_date_filter = 0x7f070003;
        public static int row_ledger_header = 0x7f07001c;
        public static int row_ledger_transaction = 0x7f07001d;
        public static int row_account_selection = 0x7f07001b;
        public static int screen_account_selection = 0x7f070023;
        public static int screen_tbs = 0x7f07002a;
        public static int row_tbs_header = 0x7f070021;
        public static int row_tbs_account = 0x7f070020;
        public static int dialog_tbs_filters = 0x7f07000e;
        public static int dialog_tbs_view_ledger = 0x7f07000f;
        public static int dialog_ledger_pdf_filter = 0x7f070004;
        public static int dialog_dashboard_menu = 0x7f070002;
        public static int dialog_pdf_export_progress = 0x7f07000b;
        public static int dialog_licence_activation = 0x7f070005;
        public static int dialog_licence_expiring = 0x7f070009;
        public static int dialog_licence_expired = 0x7f070008;
        public static int dialog_licence_blocked = 0x7f070006;
        public static int dialog_licence_success = 0x7f07000a;
        public static int dialog_licence_connectivity = 0x7f070007;
        public static int preview_ledger_header = 0x7f070019;
        public static int preview_ledger_transaction = 0x7f07001a;

        private layout() {}
    }

    public static final class id {
        public static int active_distribution = 0x7f050026;
        public static int admin_address = 0x7f050027;
        public static int admin_bar = 0x7f050028;
        public static int admin_branding = 0x7f050029;
        public static int admin_buttons = 0x7f05002a;
        public static int admin_camera = 0x7f05002b;
        public static int admin_close = 0x7f05002c;
        public static int admin_connect = 0x7f05002d;
        public static int admin_detail = 0x7f05002e;
        public static int admin_heading = 0x7f05002f;
        public static int admin_label = 0x7f050030;
        public static int admin_logo = 0x7f050031;
        public static int admin_modes = 0x7f050032;
        public static int admin_offline = 0x7f050033;
        public static int admin_online = 0x7f050034;
        public static int admin_phone = 0x7f050035;
        public static int admin_progress_area = 0x7f050036;
        public static int admin_qr_area = 0x7f050037;
        public static int admin_save = 0x7f050038;
        public static int admin_scan_qr = 0x7f050039;
        public static int admin_slogan = 0x7f05003a;
        public static int admin_stage = 0x7f05003b;
        public static int admin_status = 0x7f05003c;
        public static int admin_sync = 0x7f05003d;
        public static int auth_action = 0x7f05003f;
        public static int cancel = 0x7f050041;
        public static int change_confirm_password = 0x7f050043;
        public static int change_new_password = 0x7f050044;
        public static int change_old_password = 0x7f050045;
        public static int confirm_password_input = 0x7f050047;
        public static int connectivity_remaining = 0x7f050048;
        public static int dashboard_balance = 0x7f050049;
        public static int dashboard_ledger = 0x7f05004a;
        public static int dashboard_menu = 0x7f05004b;
        public static int dashboard_row_1 = 0x7f05004c;
        public static int dashboard_row_2 = 0x7f05004d;
        public static int dashboard_tbs = 0x7f05004e;
        public static int download_key_cancel = 0x7f050050;
        public static int download_key_input = 0x7f050051;
        public static int download_key_progress = 0x7f050052;
        public static int download_key_status = 0x7f050053;
        public static int download_key_symbol = 0x7f050054;
        public static int download_key_verify = 0x7f050055;
        public static int ledger_account_list = 0x7f05005f;
        public static int ledger_account_mic = 0x7f050060;
        public static int ledger_account_scroll = 0x7f050061;
        public static int ledger_account_search = 0x7f050062;
        public static int ledger_card_balance = 0x7f050063;
        public static int ledger_card_balance_row = 0x7f050064;
        public static int ledger_card_days = 0x7f050065;
        public static int ledger_card_details = 0x7f050066;
        public static int ledger_card_show = 0x7f050067;
        public static int ledger_card_view = 0x7f050068;
        public static int ledger_date_action = 0x7f050069;
        public static int ledger_date_cancel = 0x7f05006a;
        public static int ledger_date_complete = 0x7f05006b;
        public static int ledger_date_from = 0x7f05006c;
        public static int ledger_date_limit_title = 0x7f05006d;
        public static int ledger_date_range = 0x7f05006e;
        public static int ledger_date_to = 0x7f05006f;
        public static int ledger_pdf_action = 0x7f050070;
        public static int ledger_pdf_cancel = 0x7f050071;
        public static int ledger_pdf_complete = 0x7f050072;
        public static int ledger_pdf_from = 0x7f050073;
        public static int ledger_pdf_to = 0x7f050074;
        public static int ledger_screen_first = 0x7f050075;
        public static int ledger_screen_fixed = 0x7f050076;
        public static int ledger_screen_header = 0x7f050077;
        public static int ledger_screen_horizontal = 0x7f050078;
        public static int ledger_screen_last = 0x7f050079;
        public static int ledger_screen_next = 0x7f05007a;
        public static int ledger_screen_page = 0x7f05007b;
        public static int ledger_screen_pager = 0x7f05007c;
        public static int ledger_screen_previous = 0x7f05007d;
        public static int ledger_screen_search = 0x7f05007e;
        public static int ledger_screen_share = 0x7f05007f;
        public static int ledger_screen_side = 0x7f050080;
        public static int ledger_screen_table = 0x7f050081;
        public static int ledger_screen_vertical = 0x7f050082;
        public static int licence_activate = 0x7f050083;
        public static int licence_brand_motto = 0x7f050084;
        public static int licence_brand_names = 0x7f050085;
        public static int licence_brand_symbols_compact = 0x7f050086;
        public static int licence_contact = 0x7f050087;
        public static int licence_days = 0x7f050088;
        public static int licence_exit = 0x7f050089;
        public static int licence_expiry_date = 0x7f05008a;
        public static int licence_expiry_label = 0x7f05008b;
        public static int licence_message = 0x7f05008c;
        public static int licence_ok = 0x7f05008d;
        public static int licence_previous_date = 0x7f05008e;
        public static int licence_previous_label = 0x7f05008f;
        public static int licence_progress = 0x7f050090;
        public static int licence_progress_text = 0x7f050091;
        public static int licence_renew_message = 0x7f050092;
        public static int licence_title = 0x7f050093;
        public static int login_expiry = 0x7f050096;
        public static int logout = 0x7f050097;
        public static int menu_admin = 0x7f050098;
        public static int menu_dashboard = 0x7f050099;
        public static int menu_database = 0x7f05009a;
        public static int menu_distribution = 0x7f05009b;
        public static int menu_ledger = 0x7f05009c;
        public static int menu_logout = 0x7f05009d;
        public static int menu_password = 0x7f05009e;
        public static int menu_tbs = 0x7f05009f;
        public static int net_balance_animation = 0x7f0500a0;
        public static int net_balance_value = 0x7f0500a1;
        public static int password_input = 0x7f0500a6;
        public static int payable_animation = 0x7f0500a7;
        public static int payable_value = 0x7f0500a8;
        public static int pdf_export_bar = 0x7f0500a9;
        public static int pdf_export_brand = 0x7f0500aa;
        public static int pdf_export_caption = 0x7f0500ab;
        public static int pdf_export_count = 0x7f0500ac;
        public static int pdf_export_done = 0x7f0500ad;
        public static int pdf_export_percent = 0x7f0500ae;
        public static int pdf_export_remaining = 0x7f0500af;
        public static int pdf_export_ring = 0x7f0500b0;
        public static int pdf_export_slogan = 0x7f0500b1;
        public static int pdf_export_status = 0x7f0500b2;
        public static int pdf_export_title = 0x7f0500b3;
        public static int pdf_export_total = 0x7f0500b4;
        public static int pdf_export_wait = 0x7f0500b5;
        public static int phone_login = 0x7f0500b6;
        public static int popup_description = 0x7f0500b7;
        public static int popup_heading = 0x7f0500b8;
        public static int receivable_animation = 0x7f0500b9;
        public static int receivable_value = 0x7f0500ba;
        public static int security_check_message = 0x7f0500bd;
        public static int selection_rows = 0x7f0500be;
        public static int tbs_account = 0x7f0500cc;
        public static int tbs_area = 0x7f0500cd;
        public static int tbs_cancel = 0x7f0500ce;
        public static int tbs_cell0 = 0x7f0500cf;
        public static int tbs_cell1 = 0x7f0500d0;
        public static int tbs_cell2 = 0x7f0500d1;
        public static int tbs_cell3 = 0x7f0500d2;
        public static int tbs_date = 0x7f0500d3;
        public static int tbs_head0 = 0x7f0500d4;
        public static int tbs_head1 = 0x7f0500d5;
        public static int tbs_head2 = 0x7f0500d6;
        public static int tbs_head3 = 0x7f0500d7;
        public static int tbs_header = 0x7f0500d8;
        public static int tbs_horizontal = 0x7f0500d9;
        public static int tbs_mic = 0x7f0500da;
        public static int tbs_nav_0 = 0x7f0500db;
        public static int tbs_nav_1 = 0x7f0500dc;
        public static int tbs_nav_2 = 0x7f0500dd;
        public static int tbs_nav_3 = 0x7f0500de;
        public static int tbs_nav_4 = 0x7f0500df;
        public static int tbs_page = 0x7f0500e0;
        public static int tbs_pager = 0x7f0500e1;
        public static int tbs_rows = 0x7f0500e2;
        public static int tbs_search = 0x7f0500e3;
        public static int tbs_search_row = 0x7f0500e4;
        public static int tbs_show = 0x7f0500e5;
        public static int tbs_side = 0x7f0500e6;
        public static int tbs_subtitle = 0x7f0500e7;
        public static int tbs_title = 0x7f0500e8;
        public static int tbs_type = 0x7f0500e9;
        public static int tbs_vertical = 0x7f0500ea;
        public static int tbs_view_cancel = 0x7f0500eb;
        public static int tbs_view_confirm = 0x7f0500ec;
        public static int total_accounts_animation = 0x7f0500f1;
        public static int total_accounts_value = 0x7f0500f2;
        public static int update = 0x7f0500f3;

        private id() {}
    }

    public static final class drawable {
        public static int screen_background = 0x7f040049;
        public static int common_input_background = 0x7f04000e;
        public static int launcher_ledger_logo = 0x7f04001d;
        public static int licence_panel_background = 0x7f04002b;
        public static int licence_brand = 0x7f040028;
        public static int licence_contact = 0x7f040029;
        public static int licence_wifi_warning = 0x7f04002c;
        public static int licence_action = 0x7f040027;
        public static int licence_exit = 0x7f04002a;
        public static int ic_voice_search = 0x7f04001c;
        public static int app_icon = 0x7f040007;
        public static int app_icon_background = 0x7f040008;
        public static int app_icon_foreground = 0x7f040009;
        public static int admin_address = 0x7f040000;
        public static int admin_blue = 0x7f040001;
        public static int admin_close = 0x7f040002;
        public static int admin_gold = 0x7f040003;
        public static int admin_green = 0x7f040004;
        public static int admin_panel = 0x7f040005;
        public static int admin_scan = 0x7f040006;
        public static int bg_download_key_cancel = 0x7f04000a;
        public static int bg_download_key_input = 0x7f04000b;
        public static int bg_download_key_proceed = 0x7f04000c;
        public static int bg_download_key_verify = 0x7f04000d;
        public static int ledger_3d_logo = 0x7f04001e;
        public static int ledger_date_field = 0x7f040022;
        public static int ledger_nav_bg = 0x7f040024;
        public static int ledger_filter_bg = 0x7f040023;
        public static int ledger_search_bg = 0x7f040025;
        public static int ledger_date_bg = 0x7f040021;
        public static int ledger_card_bg = 0x7f04001f;
        public static int ledger_card_button = 0x7f040020;
        public static int ledger_share_bg = 0x7f040026;
        public static int pdf_export_icon = 0x7f04003f;
        public static int pdf_export_ring = 0x7f040041;
        public static int pdf_export_panel = 0x7f040040;
        public static int pdf_export_stats = 0x7f040042;

        // Dashboard / login / menu / popup resources.
        public static int menu_panel = 0x7f040030;
        public static int menu_row = 0x7f040031;
        public static int popup_panel = 0x7f040045;
        public static int popup_password_input = 0x7f040046;
        public static int popup_selection_row = 0x7f040047;
        public static int popup_update = 0x7f040048;
        public static int popup_logout = 0x7f040044;
        public static int popup_cancel = 0x7f040043;
        public static int dashboard_distribution = 0x7f040010;
        public static int dashboard_friendship = 0x7f040011;
        public static int login_friendship = 0x7f04002e;
        public static int login_phone = 0x7f04002f;
        public static int login_action = 0x7f04002d;
        public static int dashboard_total_accounts = 0x7f040015;
        public static int dashboard_balance_button = 0x7f04000f;
        public static int dashboard_receivable = 0x7f040014;
        public static int dashboard_payable = 0x7f040013;
        public static int dashboard_net_balance = 0x7f040012;

        private drawable() {}
    }

    public static final class color {
        public static int input_gradient_top = 0x7f02000a;
        public static int input_gradient_bottom = 0x7f020009;
        public static int input_border = 0x7f020008;
        public static int button_border = 0x7f020002;
        public static int button_text = 0x7f020003;

        public static int system_bar = 0x7f02001c;
        public static int screen_gradient_top = 0x7f02001b;
        public static int screen_gradient_bottom = 0x7f02001a;
        public static int ledger_pdf_white = 0x7f020011;
        public static int ledger_pdf_body_text = 0x7f02000d;
        public static int ledger_pdf_accent = 0x7f02000b;
        public static int ledger_pdf_grid = 0x7f02000f;
        public static int ledger_pdf_alternate_row = 0x7f02000c;
        public static int ledger_pdf_footer = 0x7f02000e;
        public static int ledger_pdf_subtitle = 0x7f020010;

        // TBS PDF palette.
        public static int tbs_pdf_white = 0x7f020028;
        public static int tbs_pdf_body = 0x7f020020;
        public static int tbs_pdf_accent = 0x7f02001d;
        public static int tbs_pdf_header = 0x7f020022;
        public static int tbs_pdf_area = 0x7f02001e;
        public static int tbs_pdf_area_total = 0x7f02001f;
        public static int tbs_pdf_type = 0x7f020026;
        public static int tbs_pdf_type_total = 0x7f020027;
        public static int tbs_pdf_total = 0x7f020025;
        public static int tbs_pdf_row = 0x7f020023;
        public static int tbs_pdf_footer = 0x7f020021;
        public static int tbs_pdf_subtitle = 0x7f020024;

        // Dashboard / login / licence / theme colors.
        public static int dashboard_subtitle = 0x7f020007;
        public static int common_text = 0x7f020006;
        public static int theme_accent = 0x7f020029;
        public static int login_subtitle = 0x7f020017;
        public static int licence_button_top = 0x7f020013;
        public static int licence_button_bottom = 0x7f020012;
        public static int licence_panel_top = 0x7f020016;
        public static int licence_panel_bottom = 0x7f020015;
        public static int licence_panel_border = 0x7f020014;

        private color() {}
    }

    public static final class dimen {
        public static int input_text_size = 0x7f03000f;
        public static int text_padding_horizontal = 0x7f030025;
        public static int text_padding_vertical = 0x7f030026;
        public static int input_radius = 0x7f03000e;
        public static int button_text_size = 0x7f030004;
        public static int button_padding_horizontal = 0x7f030001;
        public static int button_padding_vertical = 0x7f030002;
        public static int button_radius = 0x7f030003;
        public static int button_elevation = 0x7f030000;

        public static int dashboard_brand_size = 0x7f03000c;
        public static int dashboard_subtitle_size = 0x7f03000d;
        public static int login_brand_size = 0x7f030014;
        public static int login_subtitle_size = 0x7f030015;
        public static int licence_panel_radius = 0x7f030013;
        public static int licence_panel_padding_horizontal = 0x7f030011;
        public static int licence_panel_padding_vertical = 0x7f030012;
        public static int licence_logo_height = 0x7f030010;

        private dimen() {}
    }

    public static final class integer {
        public static int tbs_pdf_page_width = 0x7f060018;
        public static int tbs_pdf_page_height = 0x7f060017;
        public static int tbs_pdf_margin = 0x7f060016;
        public static int tbs_pdf_table_gap = 0x7f06001b;
        public static int tbs_pdf_title_gap = 0x7f06001d;
        public static int tbs_pdf_header_height = 0x7f060015;
        public static int tbs_pdf_column_font = 0x7f060012;
        public static int tbs_pdf_business_font = 0x7f060011;
        public static int tbs_pdf_title_font = 0x7f06001c;
        public static int tbs_pdf_subtitle_font = 0x7f06001a;
        public static int tbs_pdf_distribution_font = 0x7f060013;
        public static int tbs_pdf_body_font = 0x7f060010;
        public static int tbs_pdf_total_font = 0x7f06001e;
        public static int tbs_pdf_footer_font = 0x7f060014;
        public static int tbs_pdf_row_height = 0x7f060019;
        public static int ledger_pdf_page_width = 0x7f06000a;
        public static int ledger_pdf_page_height = 0x7f060009;
        public static int ledger_pdf_margin = 0x7f060007;
        public static int ledger_pdf_table_gap = 0x7f06000c;
        public static int ledger_pdf_title_gap = 0x7f06000e;
        public static int ledger_pdf_header_height = 0x7f060006;
        public static int ledger_pdf_column_font = 0x7f060003;
        public static int ledger_pdf_title_font = 0x7f06000d;
        public static int ledger_pdf_subtitle_font = 0x7f06000b;
        public static int ledger_pdf_business_font = 0x7f060001;
        public static int ledger_pdf_distribution_font = 0x7f060004;
        public static int ledger_pdf_body_font = 0x7f060000;
        public static int ledger_pdf_closing_font = 0x7f060002;
        public static int ledger_pdf_footer_font = 0x7f060005;
        public static int ledger_pdf_min_row_height = 0x7f060008;

        private integer() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int brand_motto = 0x7f0a0005;
        public static int brand_name = 0x7f0a0006;
        public static int brand_subtitle = 0x7f0a0008;
        public static int brand_names = 0x7f0a0007;
        public static int brand_symbols = 0x7f0a0009;
        public static int brand_symbols_compact = 0x7f0a000a;

        public static int confirm_password_hint = 0x7f0a0012;

        public static int copyright_text = 0x7f0a0013;

        public static int activation_progress = 0x7f0a0001;
        public static int account_search_hint = 0x7f0a0000;
        public static int password_hint = 0x7f0a001f;
        public static int registered_contact_hint = 0x7f0a0020;
        public static int ledger_pdf_title = 0x7f0a0015;
        public static int tbs_pdf_title = 0x7f0a0022;

        private string() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f080000;
        public static int app_icon_round = 0x7f080001;

        private mipmap() {}
    }
}
