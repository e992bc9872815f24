/*
 * Groups resource ids into nested classes by kind, each constant reading the field of the same
 * name in the R class of this package. Some ids appear under more than one class: colorPrimary,
 * empty, pcu_overlay_pillow, view_holidaycard_loading, fade_in_short, no_animation and several
 * strings. Because each copy reads the same R field, the copies always agree. Every line reads R
 * by name, so renaming or removing a resource makes this class fail to compile. The values are
 * build-generated and should not be stored across builds.
 */
package com.zalrolix.resources;

/**
 * Resource ids of the mydeals screens, by kind. Each field is the id that aapt gives the resource of
 * the same name, so these hold the same values as {@link R}.
 */
public class AppResources {

    /** View ids looked up with findViewById, used as menu item ids and as view tag keys. */
    public static class Id {
        /**
         * Every entry here is an R.id, resolved with findViewById on a view hierarchy that
         * declares it. findViewById returns null when the current hierarchy lacks the id.
         */
        public static final int ConstraintLayout_selfink_preview = R.id.ConstraintLayout_selfink_preview;
        public static final int EditText_container = R.id.EditText_container;
        public static final int FrameLayout_banner_container = R.id.FrameLayout_banner_container;
        public static final int ImageView = R.id.ImageView;
        public static final int ImageView_background = R.id.ImageView_background;
        public static final int ImageView_banner = R.id.ImageView_banner;
        public static final int ImageView_demo = R.id.ImageView_demo;
        public static final int ImageView_inner = R.id.ImageView_inner;
        public static final int ImageView_stamp = R.id.ImageView_stamp;
        public static final int LinearLayout_recyclerview_container = R.id.LinearLayout_recyclerview_container;
        public static final int Progressbar = R.id.Progressbar;
        public static final int Progressbar_stamp = R.id.Progressbar_stamp;
        public static final int TextView_Des = R.id.TextView_Des;
        public static final int TextView_price = R.id.TextView_price;
        public static final int TextView_size = R.id.TextView_size;
        public static final int add_caption_layout = R.id.add_caption_layout;
        public static final int add_image = R.id.add_image;
        public static final int add_image_txt = R.id.add_image_txt;
        public static final int arrive_linearlayout = R.id.arrive_linearlayout;
        public static final int back_layout = R.id.back_layout;
        public static final int back_mug_layout = R.id.back_mug_layout;
        public static final int back_radio_button = R.id.back_radio_button;
        public static final int back_txt = R.id.back_txt;
        public static final int back_view_stub = R.id.back_view_stub;
        public static final int background_image_view = R.id.background_image_view;
        public static final int banner_layout = R.id.banner_layout;
        public static final int btnContinue = R.id.btnContinue;
        public static final int btnMatte = R.id.btnMatte;
        public static final int btn_add_text = R.id.btn_add_text;
        public static final int btn_retry_delete = R.id.btn_retry_delete;
        public static final int button_done = R.id.button_done;
        public static final int button_flip = R.id.button_flip;
        public static final int button_gray = R.id.button_gray;
        public static final int button_make_envelope = R.id.button_make_envelope;
        public static final int button_original = R.id.button_original;
        public static final int button_personalize = R.id.button_personalize;
        public static final int button_purchase = R.id.button_purchase;
        public static final int button_replace = R.id.button_replace;
        public static final int button_rotate = R.id.button_rotate;
        /**
         * Three separate ids with a shared stem. Nothing here makes them consecutive, so pick each
         * by name, for example from an array of these constants, rather than by adding an index to
         * the first.
         */
        public static final int button_style_1 = R.id.button_style_1;
        public static final int button_style_2 = R.id.button_style_2;
        public static final int button_style_3 = R.id.button_style_3;
        public static final int cart_item_title = R.id.cart_item_title;
        public static final int cart_items_datail = R.id.cart_items_datail;
        public static final int chkUpgradeShipping = R.id.chkUpgradeShipping;
        public static final int chkUpsell = R.id.chkUpsell;
        public static final int chkselectShipOvernightChk = R.id.chkselectShipOvernightChk;
        public static final int choose_back_layout = R.id.choose_back_layout;
        public static final int choose_color = R.id.choose_color;
        public static final int choose_color_layout = R.id.choose_color_layout;
        public static final int choose_color_text = R.id.choose_color_text;
        public static final int choose_quantity = R.id.choose_quantity;
        public static final int choose_quantity_layout = R.id.choose_quantity_layout;
        public static final int choose_quantity_name = R.id.choose_quantity_name;
        public static final int choose_quantity_text = R.id.choose_quantity_text;
        public static final int choose_size = R.id.choose_size;
        public static final int container_cardview = R.id.container_cardview;
        public static final int container_pager = R.id.container_pager;
        public static final int container_promo_code = R.id.container_promo_code;
        public static final int content_layout = R.id.content_layout;
        public static final int desc_layout = R.id.desc_layout;
        public static final int divier_select_matte_relative = R.id.divier_select_matte_relative;
        public static final int divier_upgreadingshipping = R.id.divier_upgreadingshipping;
        public static final int divier_upgreadingshipping_top = R.id.divier_upgreadingshipping_top;
        public static final int dynamic_control_layout = R.id.dynamic_control_layout;
        public static final int editDeleteLayout = R.id.editDeleteLayout;
        public static final int editor_bar_title = R.id.editor_bar_title;
        public static final int editor_save_button = R.id.editor_save_button;
        public static final int foreground_image_view = R.id.foreground_image_view;
        public static final int frag = R.id.frag;
        public static final int fragment_webview_layout = R.id.fragment_webview_layout;
        public static final int fragment_webview_web = R.id.fragment_webview_web;
        public static final int frame_layout = R.id.frame_layout;
        public static final int front_layout = R.id.front_layout;
        public static final int front_mug_layout = R.id.front_mug_layout;
        public static final int front_radio_button = R.id.front_radio_button;
        public static final int front_txt = R.id.front_txt;
        public static final int front_view_stub = R.id.front_view_stub;
        public static final int header_layout = R.id.header_layout;
        public static final int holidaycardbar = R.id.holidaycardbar;
        public static final int home_subtitle = R.id.home_subtitle;
        public static final int image_badge = R.id.image_badge;
        public static final int image_banner = R.id.image_banner;
        public static final int image_banner_nomargintop = R.id.image_banner_nomargintop;
        public static final int image_close = R.id.image_close;
        public static final int image_color_black = R.id.image_color_black;
        public static final int image_color_white = R.id.image_color_white;
        public static final int image_edit = R.id.image_edit;
        public static final int image_full_screen = R.id.image_full_screen;
        public static final int image_navigation = R.id.image_navigation;
        public static final int image_photo = R.id.image_photo;
        public static final int image_remove = R.id.image_remove;
        /**
         * ItemClickSupport keys its tag on item_click_support_fplib from the fplib R class, not on
         * this id.
         */
        public static final int item_click_support = R.id.item_click_support;
        public static final int item_template_layout = R.id.item_template_layout;
        public static final int ivDialogBg = R.id.ivDialogBg;
        public static final int layout_container = R.id.layout_container;
        public static final int layout_content = R.id.layout_content;
        public static final int layout_ctrls = R.id.layout_ctrls;
        public static final int layout_diecuts = R.id.layout_diecuts;
        public static final int layout_discount = R.id.layout_discount;
        public static final int layout_fragment = R.id.layout_fragment;
        public static final int layout_frame_buttons = R.id.layout_frame_buttons;
        public static final int layout_pager = R.id.layout_pager;
        public static final int layout_preview = R.id.layout_preview;
        public static final int layout_price_hint = R.id.layout_price_hint;
        public static final int layout_price_realview = R.id.layout_price_realview;
        public static final int layout_price_textview = R.id.layout_price_textview;
        public static final int layout_pricetotal = R.id.layout_pricetotal;
        public static final int layout_radio = R.id.layout_radio;
        public static final int layout_text_options = R.id.layout_text_options;
        public static final int lbCommonCount = R.id.lbCommonCount;
        public static final int lblCommonAmount = R.id.lblCommonAmount;
        public static final int lblCommonPrice = R.id.lblCommonPrice;
        public static final int lblCommonSizeTitle = R.id.lblCommonSizeTitle;
        public static final int lblDiscounttotal = R.id.lblDiscounttotal;
        public static final int lblGC = R.id.lblGC;
        public static final int lblGCLinearLayout = R.id.lblGCLinearLayout;
        public static final int lblGrandtotal = R.id.lblGrandtotal;
        public static final int lblShipping = R.id.lblShipping;
        public static final int lblSubtotal = R.id.lblSubtotal;
        public static final int lblTax = R.id.lblTax;
        public static final int lblTaxLinearLayout = R.id.lblTaxLinearLayout;
        public static final int lblexceed = R.id.lblexceed;
        public static final int lblshippinghandle = R.id.lblshippinghandle;
        public static final int leftButton = R.id.leftButton;
        /**
         * An id of this package named list. It is a different resource from android.R.id.list,
         * which list screens from the platform look up.
         */
        public static final int list = R.id.list;
        public static final int listView_upload = R.id.listView_upload;
        public static final int list_font = R.id.list_font;
        public static final int loading = R.id.loading;
        public static final int loading2 = R.id.loading2;
        public static final int loading_progress = R.id.loading_progress;
        public static final int lowresolution_warning_Layout_overlay = R.id.lowresolution_warning_Layout_overlay;
        public static final int main_layout = R.id.main_layout;
        /**
         * An R.id, unlike DialogTextId.navigate_next, which is an R.string of the same name.
         * Resource ids carry their type, so the two values differ and cannot stand in for each
         * other.
         */
        public static final int navigate_next = R.id.navigate_next;
        public static final int no_products_subtotal = R.id.no_products_subtotal;
        public static final int pager = R.id.pager;
        public static final int payment_txtUpgrade = R.id.payment_txtUpgrade;
        public static final int photo_overlay = R.id.photo_overlay;
        public static final int photo_view_layout = R.id.photo_view_layout;
        public static final int piece_frame_layout = R.id.piece_frame_layout;
        public static final int radio_button_layout = R.id.radio_button_layout;
        public static final int returning_address_address1 = R.id.returning_address_address1;
        public static final int returning_address_address2 = R.id.returning_address_address2;
        public static final int returning_address_city = R.id.returning_address_city;
        public static final int returning_address_firstname = R.id.returning_address_firstname;
        public static final int returning_address_fullname = R.id.returning_address_fullname;
        public static final int returning_address_lastname = R.id.returning_address_lastname;
        public static final int returning_address_monogram = R.id.returning_address_monogram;
        public static final int returning_address_the = R.id.returning_address_the;
        public static final int returning_address_zipcode = R.id.returning_address_zipcode;
        public static final int rightButton = R.id.rightButton;
        public static final int rlContentLayout = R.id.rlContentLayout;
        public static final int root_content = R.id.root_content;
        public static final int rotate_layout = R.id.rotate_layout;
        public static final int scrollView = R.id.scrollView;
        public static final int scroll_card = R.id.scroll_card;
        public static final int segment_spliter = R.id.segment_spliter;
        public static final int select_color_layout = R.id.select_color_layout;
        public static final int select_pattern_layout = R.id.select_pattern_layout;
        public static final int select_shipovernight_linear = R.id.select_shipovernight_linear;
        public static final int select_size_add_photo_bg = R.id.select_size_add_photo_bg;
        public static final int select_size_box = R.id.select_size_box;
        public static final int select_size_easel_bg = R.id.select_size_easel_bg;
        public static final int select_size_photo_frame = R.id.select_size_photo_frame;
        public static final int select_size_shadow_bg = R.id.select_size_shadow_bg;
        public static final int select_size_tshirt_add_image = R.id.select_size_tshirt_add_image;
        public static final int select_size_tshirt_bg = R.id.select_size_tshirt_bg;
        public static final int shoppingCartTitleImage = R.id.shoppingCartTitleImage;
        public static final int shopping_cart_top_layout = R.id.shopping_cart_top_layout;
        public static final int space_view = R.id.space_view;
        public static final int spinner_font_size = R.id.spinner_font_size;
        /**
         * Numbered like button_style_1 to 3; the same rule applies, so choose each id by name.
         */
        public static final int spinner_item_label_0 = R.id.spinner_item_label_0;
        public static final int spinner_item_label_1 = R.id.spinner_item_label_1;
        public static final int spinner_item_label_2 = R.id.spinner_item_label_2;
        public static final int spinner_price = R.id.spinner_price;
        public static final int temp_bg_frame = R.id.temp_bg_frame;
        public static final int template_caption = R.id.template_caption;
        public static final int template_container = R.id.template_container;
        public static final int template_root = R.id.template_root;
        public static final int text_address = R.id.text_address;
        public static final int text_caption = R.id.text_caption;
        public static final int text_caption_layout = R.id.text_caption_layout;
        public static final int text_color_mug_desc = R.id.text_color_mug_desc;
        public static final int text_name = R.id.text_name;
        public static final int text_promo_code = R.id.text_promo_code;
        public static final int text_promo_code_info = R.id.text_promo_code_info;
        public static final int text_sd_unmounted = R.id.text_sd_unmounted;
        public static final int text_slots_frame = R.id.text_slots_frame;
        public static final int tshirt_choose_layout = R.id.tshirt_choose_layout;
        public static final int tshirt_layout = R.id.tshirt_layout;
        public static final int tv_hint = R.id.tv_hint;
        public static final int tv_size_chart = R.id.tv_size_chart;
        public static final int txtArrives = R.id.txtArrives;
        public static final int txtUpgrade = R.id.txtUpgrade;
        public static final int txtUpsellDesc = R.id.txtUpsellDesc;
        public static final int txtUpsellPrice = R.id.txtUpsellPrice;
        public static final int txtUpsellTitle = R.id.txtUpsellTitle;
        public static final int txt_add_image = R.id.txt_add_image;
        public static final int txt_change_layout = R.id.txt_change_layout;
        public static final int txt_nothanks = R.id.txt_nothanks;
        public static final int txt_price = R.id.txt_price;
        /**
         * Three more numbered ids, to be chosen by name and not by arithmetic on the first.
         */
        public static final int txt_price_0 = R.id.txt_price_0;
        public static final int txt_price_1 = R.id.txt_price_1;
        public static final int txt_price_2 = R.id.txt_price_2;
        public static final int txt_pricetotal = R.id.txt_pricetotal;
        public static final int txt_save = R.id.txt_save;
        public static final int txtshipdiff = R.id.txtshipdiff;
        public static final int txtshipovernight = R.id.txtshipovernight;
        public static final int txtshipovernight_info = R.id.txtshipovernight_info;
        public static final int txtshipovernightdiff = R.id.txtshipovernightdiff;
        public static final int upgrade_shipping_relative = R.id.upgrade_shipping_relative;
        public static final int upload_list_item_completed = R.id.upload_list_item_completed;
        public static final int upload_list_item_progressbar = R.id.upload_list_item_progressbar;
        public static final int upload_list_item_thumbnail = R.id.upload_list_item_thumbnail;
        public static final int upsellLayout = R.id.upsellLayout;
        public static final int upsell_relative = R.id.upsell_relative;
        public static final int warningButton_overlay = R.id.warningButton_overlay;
        public static final int warning_view_image = R.id.warning_view_image;
        public static final int warning_view_text = R.id.warning_view_text;
        public static final int welcome_action_bar_branding = R.id.welcome_action_bar_branding;
        public static final int welcome_drawer_layout = R.id.welcome_drawer_layout;
        public static final int wheelDiscounttotal = R.id.wheelDiscounttotal;
        public static final int wheelGC = R.id.wheelGC;
        public static final int wheelGrandtotal = R.id.wheelGrandtotal;
        public static final int wheelShipping = R.id.wheelShipping;
        public static final int wheelTax = R.id.wheelTax;
        public static final int wheel_pricetotal = R.id.wheel_pricetotal;
    }

    /** String ids of dialog, title and label texts. */
    public static class DialogTextId {
        /**
         * All entries are R.string ids, including the LINK_ and URL_ names. getString returns the
         * text for the device's current locale.
         */
        public static final int BTN_DONOT_SAVE = R.string.BTN_DONOT_SAVE;
        public static final int DLG_TEXT_CANCEL_UPSELL = R.string.DLG_TEXT_CANCEL_UPSELL;
        public static final int DLG_TEXT_FREEPRINTS_SERVER_ERROR = R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR;
        public static final int DLG_TEXT_NETWORK_ERROR = R.string.DLG_TEXT_NETWORK_ERROR;
        public static final int DLG_TEXT_PAYPAL_NETWORK_ERROR = R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR;
        public static final int DLG_TITLE_CONNTECTING_TO_SERVER = R.string.DLG_TITLE_CONNTECTING_TO_SERVER;
        public static final int DLG_TITLE_UNSAVED_CHANGES = R.string.DLG_TITLE_UNSAVED_CHANGES;
        public static final int DLG_TITLE_WARNING_SMALL_PHOTO = R.string.DLG_TITLE_WARNING_SMALL_PHOTO;
        public static final int DLG_TXT_ALERTTOSAVE = R.string.DLG_TXT_ALERTTOSAVE;
        public static final int DLG_TXT_HC_NOT_SAVE = R.string.DLG_TXT_HC_NOT_SAVE;
        public static final int LINK_GIFT_APP_STORE = R.string.LINK_GIFT_APP_STORE;
        public static final int LINK_PHOTOBOOK_APP_STORE = R.string.LINK_PHOTOBOOK_APP_STORE;
        public static final int LINK_PHOTOTILES_APP_STORE = R.string.LINK_PHOTOTILES_APP_STORE;
        public static final int PILLOW_DIALOG_TEXT = R.string.PILLOW_DIALOG_TEXT;
        public static final int PILLOW_DIALOG_TITLE = R.string.PILLOW_DIALOG_TITLE;
        public static final int TEXT_ADD_MY_DETAILS = R.string.TEXT_ADD_MY_DETAILS;
        public static final int TEXT_REQUIRED_FIELDS_DIALOG_CONTENT = R.string.TEXT_REQUIRED_FIELDS_DIALOG_CONTENT;
        public static final int TEXT_REQUIRED_FIELDS_DIALOG_TITLE = R.string.TEXT_REQUIRED_FIELDS_DIALOG_TITLE;
        public static final int TITLE_CAPTION_TOO_LONG = R.string.TITLE_CAPTION_TOO_LONG;
        public static final int TITLE_SELECT_COLOR = R.string.TITLE_SELECT_COLOR;
        public static final int TITLE_UPSELL_BLACK = R.string.TITLE_UPSELL_BLACK;
        public static final int TITLE_UPSELL_BROWN = R.string.TITLE_UPSELL_BROWN;
        public static final int TITLE_UPSELL_NATURAL = R.string.TITLE_UPSELL_NATURAL;
        public static final int TITLE_UPSELL_PHOTOFRAME = R.string.TITLE_UPSELL_PHOTOFRAME;
        public static final int TITLE_UPSELL_SHOPPING_CART = R.string.TITLE_UPSELL_SHOPPING_CART;
        public static final int TXT_ADDRESS2_OPTIONAL = R.string.TXT_ADDRESS2_OPTIONAL;
        public static final int TXT_ADD_PHOTO = R.string.TXT_ADD_PHOTO;
        public static final int TXT_ADD_PHOTO_SINGLE_LINE = R.string.TXT_ADD_PHOTO_SINGLE_LINE;
        public static final int TXT_ADD_SELFIE = R.string.TXT_ADD_SELFIE;
        public static final int TXT_ARE_YOU_SURE = R.string.TXT_ARE_YOU_SURE;
        /**
         * Also reachable as string.TXT_BACK, and both read the same R field.
         */
        public static final int TXT_BACK = R.string.TXT_BACK;
        public static final int TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE = R.string.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE;
        public static final int TXT_BLANKET_PHOTO_SELECTED_MSG = R.string.TXT_BLANKET_PHOTO_SELECTED_MSG;
        public static final int TXT_BLANKET_SELECT_SIZE = R.string.TXT_BLANKET_SELECT_SIZE;
        public static final int TXT_BLANKET_SELECT_WARNING = R.string.TXT_BLANKET_SELECT_WARNING;
        public static final int TXT_BLANKET_SELECT_WARNING_2 = R.string.TXT_BLANKET_SELECT_WARNING_2;
        public static final int TXT_BUTTON_CONTINUE = R.string.TXT_BUTTON_CONTINUE;
        public static final int TXT_BUTTON_EXIT = R.string.TXT_BUTTON_EXIT;
        public static final int TXT_CAPTION_THE = R.string.TXT_CAPTION_THE;
        public static final int TXT_CHANGE_DESIGN = R.string.TXT_CHANGE_DESIGN;
        public static final int TXT_CHANGE_ORDER_PROMPT = R.string.TXT_CHANGE_ORDER_PROMPT;
        public static final int TXT_CHOOSE_MY_DESIGN = R.string.TXT_CHOOSE_MY_DESIGN;
        public static final int TXT_CHOOSE_YOUR_DESIGN = R.string.TXT_CHOOSE_YOUR_DESIGN;
        public static final int TXT_CREATE_MY_CANVAS = R.string.TXT_CREATE_MY_CANVAS;
        public static final int TXT_CREATE_MY_EASEL = R.string.TXT_CREATE_MY_EASEL;
        public static final int TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE = R.string.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE;
        public static final int TXT_CUSHION_PHOTO_SELECTED_MSG = R.string.TXT_CUSHION_PHOTO_SELECTED_MSG;
        public static final int TXT_DIALOG_STAMP = R.string.TXT_DIALOG_STAMP;
        public static final int TXT_DLG_TITLE_ALREADY_SELECTED = R.string.TXT_DLG_TITLE_ALREADY_SELECTED;
        public static final int TXT_DONE = R.string.TXT_DONE;
        public static final int TXT_DYNAMIC_EXIT_MSG = R.string.TXT_DYNAMIC_EXIT_MSG;
        public static final int TXT_DYNAMIC_SELECT_PHOTO_WARNING = R.string.TXT_DYNAMIC_SELECT_PHOTO_WARNING;
        public static final int TXT_DYNAMIC_SELECT_PHOTO_WARNING_2 = R.string.TXT_DYNAMIC_SELECT_PHOTO_WARNING_2;
        public static final int TXT_DYNAMIC_WARNING_TXT_EDIT = R.string.TXT_DYNAMIC_WARNING_TXT_EDIT;
        public static final int TXT_ENVELOPE_SINGLE = R.string.TXT_ENVELOPE_SINGLE;
        public static final int TXT_FILE_TOO_LARGE_INFO = R.string.TXT_FILE_TOO_LARGE_INFO;
        public static final int TXT_FILE_TOO_LARGE_TITLE = R.string.TXT_FILE_TOO_LARGE_TITLE;
        public static final int TXT_FRAME_MY_PHOTO = R.string.TXT_FRAME_MY_PHOTO;
        /**
         * TXT_FREE, free and strFREE are three separate string resources, so editing the text of
         * one leaves the others as they were.
         */
        public static final int TXT_FREE = R.string.TXT_FREE;
        public static final int TXT_FREE_ONLY = R.string.TXT_FREE_ONLY;
        public static final int TXT_GETTING_HISTORY_MSG = R.string.TXT_GETTING_HISTORY_MSG;
        public static final int TXT_GET_MY_FREE_TILE = R.string.TXT_GET_MY_FREE_TILE;
        public static final int TXT_HC_ADD_TEXT = R.string.TXT_HC_ADD_TEXT;
        public static final int TXT_HC_HOLIDAYCARD = R.string.TXT_HC_HOLIDAYCARD;
        public static final int TXT_HC_MAKE_MY_ENVELOPE = R.string.TXT_HC_MAKE_MY_ENVELOPE;
        public static final int TXT_HC_PERSONALIZEMYENVELOPE = R.string.TXT_HC_PERSONALIZEMYENVELOPE;
        public static final int TXT_HC_PRICEFORMAT = R.string.TXT_HC_PRICEFORMAT;
        public static final int TXT_HC_PRICEFORMAT_SALE = R.string.TXT_HC_PRICEFORMAT_SALE;
        public static final int TXT_HC_SAVEFORLATER = R.string.TXT_HC_SAVEFORLATER;
        public static final int TXT_HC_WARNING_NO_QUANTITY = R.string.TXT_HC_WARNING_NO_QUANTITY;
        public static final int TXT_HC_WARNING_NO_TEXT = R.string.TXT_HC_WARNING_NO_TEXT;
        public static final int TXT_HC_WARNING_NO_TEXT_TITLE = R.string.TXT_HC_WARNING_NO_TEXT_TITLE;
        public static final int TXT_HC_WARNING_TXT_EDIT = R.string.TXT_HC_WARNING_TXT_EDIT;
        public static final int TXT_INCLUDED = R.string.TXT_INCLUDED;
        public static final int TXT_LOADING = R.string.TXT_LOADING;
        public static final int TXT_LOWRESOLUTION_WARNDLG_REVIEW = R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW;
        public static final int TXT_MAGNET_SELECT_WARNING = R.string.TXT_MAGNET_SELECT_WARNING;
        public static final int TXT_MAGNET_SELECT_WARNING_2 = R.string.TXT_MAGNET_SELECT_WARNING_2;
        public static final int TXT_MAKE_BLANKET = R.string.TXT_MAKE_BLANKET;
        public static final int TXT_MAKE_MY_GROCERY = R.string.TXT_MAKE_MY_GROCERY;
        public static final int TXT_MAKE_MY_JOURNAL = R.string.TXT_MAKE_MY_JOURNAL;
        public static final int TXT_MAKE_MY_MAGNET = R.string.TXT_MAKE_MY_MAGNET;
        public static final int TXT_MAKE_MY_MUG = R.string.TXT_MAKE_MY_MUG;
        public static final int TXT_MAKE_MY_MUG_2 = R.string.TXT_MAKE_MY_MUG_2;
        public static final int TXT_MAKE_MY_MUG_3 = R.string.TXT_MAKE_MY_MUG_3;
        public static final int TXT_MAKE_MY_ORNAMENT = R.string.TXT_MAKE_MY_ORNAMENT;
        public static final int TXT_MAKE_MY_PILLOW = R.string.TXT_MAKE_MY_PILLOW;
        public static final int TXT_MAKE_MY_PLATE = R.string.TXT_MAKE_MY_PLATE;
        public static final int TXT_MAKE_MY_POSTER = R.string.TXT_MAKE_MY_POSTER;
        public static final int TXT_MAKE_MY_PUZZLE = R.string.TXT_MAKE_MY_PUZZLE;
        public static final int TXT_MAKE_MY_STAMP = R.string.TXT_MAKE_MY_STAMP;
        public static final int TXT_MAKE_MY_TOTE = R.string.TXT_MAKE_MY_TOTE;
        public static final int TXT_MAKE_MY_TSHIRT = R.string.TXT_MAKE_MY_TSHIRT;
        public static final int TXT_MAKE_MY_WOODEN_HEART = R.string.TXT_MAKE_MY_WOODEN_HEART;
        public static final int TXT_MASK_EDIT_TEXT = R.string.TXT_MASK_EDIT_TEXT;
        public static final int TXT_MASK_EXIT_BUTTON = R.string.TXT_MASK_EXIT_BUTTON;
        public static final int TXT_MASK_EXIT_CHECKOUT = R.string.TXT_MASK_EXIT_CHECKOUT;
        public static final int TXT_MASK_EXIT_CONTINUE = R.string.TXT_MASK_EXIT_CONTINUE;
        public static final int TXT_MASK_EXIT_MSG = R.string.TXT_MASK_EXIT_MSG;
        public static final int TXT_MASK_EXIT_TITLE = R.string.TXT_MASK_EXIT_TITLE;
        public static final int TXT_MORE = R.string.TXT_MORE;
        public static final int TXT_MORE_COLORS = R.string.TXT_MORE_COLORS;
        public static final int TXT_MSG_CAPTION_TOO_LONG = R.string.TXT_MSG_CAPTION_TOO_LONG;
        public static final int TXT_MSG_SAVE_FOR_LATER = R.string.TXT_MSG_SAVE_FOR_LATER;
        public static final int TXT_MUG = R.string.TXT_MUG;
        public static final int TXT_MUGS = R.string.TXT_MUGS;
        public static final int TXT_MUGS_2 = R.string.TXT_MUGS_2;
        public static final int TXT_MUG_2 = R.string.TXT_MUG_2;
        public static final int TXT_MUG_TEXT_ONLY_WARNING_TXT_EDIT = R.string.TXT_MUG_TEXT_ONLY_WARNING_TXT_EDIT;
        public static final int TXT_MUG_WARNING_TXT_EDIT = R.string.TXT_MUG_WARNING_TXT_EDIT;
        public static final int TXT_NEXT = R.string.TXT_NEXT;
        public static final int TXT_NO = R.string.TXT_NO;
        public static final int TXT_NO_THANKS = R.string.TXT_NO_THANKS;
        public static final int TXT_OK = R.string.TXT_OK;
        public static final int TXT_ORDER_COMPLETE = R.string.TXT_ORDER_COMPLETE;
        public static final int TXT_PAYMENT_PROCESSING = R.string.TXT_PAYMENT_PROCESSING;
        public static final int TXT_PERSONALIZE_CUSHION = R.string.TXT_PERSONALIZE_CUSHION;
        public static final int TXT_PERSONALIZE_MASK = R.string.TXT_PERSONALIZE_MASK;
        public static final int TXT_PHOTO_SELECTED_MSG = R.string.TXT_PHOTO_SELECTED_MSG;
        public static final int TXT_PILLOW_WARNING_TXT_EDIT = R.string.TXT_PILLOW_WARNING_TXT_EDIT;
        public static final int TXT_PROCEED = R.string.TXT_PROCEED;
        public static final int TXT_PRODUCT = R.string.TXT_PRODUCT;
        public static final int TXT_RESTORE_HOLIDAY_CART = R.string.TXT_RESTORE_HOLIDAY_CART;
        public static final int TXT_RESTORE_STAMPS = R.string.TXT_RESTORE_STAMPS;
        public static final int TXT_ROTATE_CANVAS = R.string.TXT_ROTATE_CANVAS;
        public static final int TXT_SAVE = R.string.TXT_SAVE;
        public static final int TXT_SELECT_COLOR = R.string.TXT_SELECT_COLOR;
        public static final int TXT_SOCKS_BACK = R.string.TXT_SOCKS_BACK;
        public static final int TXT_SOCKS_BACK_DESC = R.string.TXT_SOCKS_BACK_DESC;
        public static final int TXT_SOCKS_FRONT = R.string.TXT_SOCKS_FRONT;
        public static final int TXT_STAMP = R.string.TXT_STAMP;
        public static final int TXT_STAMP_S = R.string.TXT_STAMP_S;
        public static final int TXT_STAMP_SINGLE = R.string.TXT_STAMP_SINGLE;
        public static final int TXT_TITLE_SAVE_FOR_LATER = R.string.TXT_TITLE_SAVE_FOR_LATER;
        public static final int TXT_TITLE_SIZE_OPTION = R.string.TXT_TITLE_SIZE_OPTION;
        public static final int TXT_UPGRADE_TO = R.string.TXT_UPGRADE_TO;
        public static final int TXT_UPLOADING_STATUS_FAILED = R.string.TXT_UPLOADING_STATUS_FAILED;
        public static final int TXT_UPSELL_QUANTITY = R.string.TXT_UPSELL_QUANTITY;
        public static final int TXT_VIEW_BACK = R.string.TXT_VIEW_BACK;
        public static final int TXT_VIEW_FRONT = R.string.TXT_VIEW_FRONT;
        public static final int TXT_YES = R.string.TXT_YES;
        public static final int UPSELL_TITLE = R.string.UPSELL_TITLE;
        public static final int URL_Size_Chart = R.string.URL_Size_Chart;
        public static final int activity_uploading = R.string.activity_uploading;
        public static final int commmon_continue = R.string.commmon_continue;
        public static final int common_checkout = R.string.common_checkout;
        public static final int empty_shopping_cart = R.string.empty_shopping_cart;
        public static final int free = R.string.free;
        public static final int low_resolution_message = R.string.low_resolution_message;
        /**
         * An R.string, distinct from the R.id named navigate_next in Id, so the two values are
         * never equal.
         */
        public static final int navigate_next = R.string.navigate_next;
        public static final int ok = R.string.ok;
        public static final int price_add = R.string.price_add;
        public static final int size_unit = R.string.size_unit;
        public static final int size_unit_in = R.string.size_unit_in;
        public static final int strContinue = R.string.strContinue;
        public static final int strDelete = R.string.strDelete;
        public static final int strDepth = R.string.strDepth;
        public static final int strDonotSave = R.string.strDonotSave;
        public static final int strFREE = R.string.strFREE;
        public static final int strGetPriceErrorAgain = R.string.strGetPriceErrorAgain;
        public static final int strGetPriceErrorLater = R.string.strGetPriceErrorLater;
        public static final int strGetPriceErrorTitle = R.string.strGetPriceErrorTitle;
        public static final int strRetry = R.string.strRetry;
        public static final int strSize = R.string.strSize;
        public static final int strUKShingping = R.string.strUKShingping;
        public static final int str_sd_card_unmounted = R.string.str_sd_card_unmounted;
        public static final int str_upload_completed = R.string.str_upload_completed;
        public static final int str_waiting_to_upload = R.string.str_waiting_to_upload;
        public static final int str_waiting_uploading = R.string.str_waiting_uploading;
    }

    /** String ids of size names. */
    public static class Strings {
        /**
         * R.string ids like those in DialogTextId, only grouped apart, and resolved the same way.
         */
        public static final int TXT_EASEL_SIZE_MINI_NAME = R.string.TXT_EASEL_SIZE_MINI_NAME;
        public static final int TXT_EASEL_SIZE_SHORT_NAME = R.string.TXT_EASEL_SIZE_SHORT_NAME;
        public static final int TXT_EASEL_SIZE_STD_NAME = R.string.TXT_EASEL_SIZE_STD_NAME;
        public static final int TXT_SIZETYPE_STD_WALLET = R.string.TXT_SIZETYPE_STD_WALLET;
        public static final int TXT_SIZETYPE_WALLET = R.string.TXT_SIZETYPE_WALLET;
    }

    /** String array ids. */
    public static class ResourceStrings {
        /**
         * R.array ids. One call returns the whole array, and single items are taken by index.
         */
        public static final int TXT_AVAILABEL_SIZE = R.array.TXT_AVAILABEL_SIZE;
        public static final int text_menu_align = R.array.text_menu_align;
        public static final int text_menu_size = R.array.text_menu_size;
    }

    /** Drawable ids of die-cut shapes, icons and backgrounds. */
    public static class DiecutResources {
        /**
         * R.drawable ids, resolved with getDrawable or setImageResource. They are ids, not images.
         */
        public static final int abc_ic_ab_back_material = R.drawable.abc_ic_ab_back_material;
        public static final int banner_slot_hc_a = R.drawable.banner_slot_hc_a;
        public static final int banner_slot_hc_b = R.drawable.banner_slot_hc_b;
        public static final int border_text_slot = R.drawable.border_text_slot;
        public static final int border_text_slot_max_rect = R.drawable.border_text_slot_max_rect;
        public static final int btn_low_resolution_warn_d = R.drawable.btn_low_resolution_warn_d;
        public static final int btn_radio_checked_holo_light_noradius = R.drawable.btn_radio_checked_holo_light_noradius;
        public static final int btn_radio_white = R.drawable.btn_radio_white;
        /**
         * The same R field as drawable.empty.
         */
        public static final int empty = R.drawable.empty;
        public static final int h_braces_web = R.drawable.h_braces_web;
        public static final int h_none_flat = R.drawable.h_none_flat;
        public static final int h_radius_web = R.drawable.h_radius_web;
        public static final int h_roundcorner_web = R.drawable.h_roundcorner_web;
        public static final int h_scallops_web = R.drawable.h_scallops_web;
        public static final int holidaycard_fontcolor_box = R.drawable.holidaycard_fontcolor_box;
        public static final int ic_action_arrow_left = R.drawable.ic_action_arrow_left;
        public static final int ic_action_load_photo_green = R.drawable.ic_action_load_photo_green;
        public static final int ic_empty = R.drawable.ic_empty;
        public static final int ic_error = R.drawable.ic_error;
        public static final int img_item_border_selected = R.drawable.img_item_border_selected;
        public static final int img_item_border_unselected = R.drawable.img_item_border_unselected;
        public static final int img_mcrib_depth_item_thick = R.drawable.img_mcrib_depth_item_thick;
        public static final int img_mcrib_depth_item_thin = R.drawable.img_mcrib_depth_item_thin;
        public static final int img_mcrib_size_item_large = R.drawable.img_mcrib_size_item_large;
        public static final int img_mcrib_size_item_medium = R.drawable.img_mcrib_size_item_medium;
        public static final int img_mcrib_size_item_small = R.drawable.img_mcrib_size_item_small;
        public static final int mcdreamy_pillow_icon = R.drawable.mcdreamy_pillow_icon;
        public static final int mcdreamy_pillow_icon_mini = R.drawable.mcdreamy_pillow_icon_mini;
        public static final int menu_dropdown_panel_freeprints = R.drawable.menu_dropdown_panel_freeprints;
        public static final int menu_icon_aligncenter = R.drawable.menu_icon_aligncenter;
        public static final int menu_icon_alignleft = R.drawable.menu_icon_alignleft;
        public static final int menu_icon_alignright = R.drawable.menu_icon_alignright;
        public static final int menu_icon_fontname = R.drawable.menu_icon_fontname;
        public static final int menu_icon_fontsize = R.drawable.menu_icon_fontsize;
        public static final int menu_icon_paint_bucket = R.drawable.menu_icon_paint_bucket;
        public static final int menu_icon_text = R.drawable.menu_icon_text;
        public static final int pcu_add_photo = R.drawable.pcu_add_photo;
        public static final int pcu_add_photo_d = R.drawable.pcu_add_photo_d;
        public static final int pcu_add_photo_l = R.drawable.pcu_add_photo_l;
        public static final int pcu_add_photo_ornament = R.drawable.pcu_add_photo_ornament;
        public static final int pcu_add_photo_plate = R.drawable.pcu_add_photo_plate;
        public static final int pcu_add_photo_tshirt = R.drawable.pcu_add_photo_tshirt;
        public static final int pcu_fg_addphoto = R.drawable.pcu_fg_addphoto;
        public static final int pcu_overlay_journal_back = R.drawable.pcu_overlay_journal_back;
        public static final int pcu_overlay_journal_front = R.drawable.pcu_overlay_journal_front;
        /**
         * The same R field as drawable.pcu_overlay_pillow.
         */
        public static final int pcu_overlay_pillow = R.drawable.pcu_overlay_pillow;
        public static final int pcu_pillow_back_thumbnail = R.drawable.pcu_pillow_back_thumbnail;
        public static final int photo_bundle_border = R.drawable.photo_bundle_border;
        public static final int photobundle_overlay_l = R.drawable.photobundle_overlay_l;
        public static final int photobundle_overlay_p = R.drawable.photobundle_overlay_p;
        public static final int rect_holidaycard_blue = R.drawable.rect_holidaycard_blue;
        public static final int s_braces_swatch = R.drawable.s_braces_swatch;
        public static final int s_braces_web = R.drawable.s_braces_web;
        public static final int s_circle_swatch = R.drawable.s_circle_swatch;
        public static final int s_circle_web = R.drawable.s_circle_web;
        public static final int s_nondiecut_swatch = R.drawable.s_nondiecut_swatch;
        public static final int s_none_flat = R.drawable.s_none_flat;
        public static final int s_roundcorner_swatch = R.drawable.s_roundcorner_swatch;
        public static final int s_roundcorner_web = R.drawable.s_roundcorner_web;
        /**
         * The _normal, _pad and _s8 variants are separate resource names. Configuration qualifiers
         * do not choose among them, so the caller must pick one.
         */
        public static final int tiles_animation_hands_left_normal = R.drawable.tiles_animation_hands_left_normal;
        public static final int tiles_animation_hands_left_pad = R.drawable.tiles_animation_hands_left_pad;
        public static final int tiles_animation_hands_left_s8 = R.drawable.tiles_animation_hands_left_s8;
        public static final int tiles_animation_hands_right_normal = R.drawable.tiles_animation_hands_right_normal;
        public static final int tiles_animation_hands_right_pad = R.drawable.tiles_animation_hands_right_pad;
        public static final int tiles_animation_hands_right_s8 = R.drawable.tiles_animation_hands_right_s8;
        public static final int tiles_animation_pca_bg_normal = R.drawable.tiles_animation_pca_bg_normal;
        public static final int tiles_animation_pca_bg_pad = R.drawable.tiles_animation_pca_bg_pad;
        public static final int tiles_animation_pca_bg_s8 = R.drawable.tiles_animation_pca_bg_s8;
        public static final int tiles_bg = R.drawable.tiles_bg;
        public static final int v_braces_swatch = R.drawable.v_braces_swatch;
        public static final int v_braces_web = R.drawable.v_braces_web;
        public static final int v_nondiecut_swatch = R.drawable.v_nondiecut_swatch;
        public static final int v_none_flat = R.drawable.v_none_flat;
        public static final int v_radius_swatch = R.drawable.v_radius_swatch;
        public static final int v_radius_web = R.drawable.v_radius_web;
        public static final int v_roundcorner_swatch = R.drawable.v_roundcorner_swatch;
        public static final int v_roundcorner_web = R.drawable.v_roundcorner_web;
        public static final int v_scallops_swatch = R.drawable.v_scallops_swatch;
        public static final int v_scallops_web = R.drawable.v_scallops_web;
    }

    /** Drawable ids of the product overlay frames, opened as image streams. */
    public static class drawable {
        /**
         * Reads the same R.drawable fields as DiecutResources wherever the names match.
         */
        public static final int empty = R.drawable.empty;
        public static final int pcu_overlay_easel_landscape = R.drawable.pcu_overlay_easel_landscape;
        public static final int pcu_overlay_easel_portrait = R.drawable.pcu_overlay_easel_portrait;
        public static final int pcu_overlay_grocery = R.drawable.pcu_overlay_grocery;
        public static final int pcu_overlay_magnet_landscape = R.drawable.pcu_overlay_magnet_landscape;
        public static final int pcu_overlay_magnet_portrait = R.drawable.pcu_overlay_magnet_portrait;
        public static final int pcu_overlay_ornament = R.drawable.pcu_overlay_ornament;
        public static final int pcu_overlay_pillow = R.drawable.pcu_overlay_pillow;
        public static final int pcu_overlay_plate = R.drawable.pcu_overlay_plate;
        public static final int pcu_overlay_poster_landscape = R.drawable.pcu_overlay_poster_landscape;
        public static final int pcu_overlay_poster_portrait = R.drawable.pcu_overlay_poster_portrait;
        public static final int pcu_overlay_puzzle_landscape = R.drawable.pcu_overlay_puzzle_landscape;
        /**
         * The _us puzzle overlays are separate resources rather than a region qualifier, so code
         * picks them over the plain ones explicitly.
         */
        public static final int pcu_overlay_puzzle_landscape_us = R.drawable.pcu_overlay_puzzle_landscape_us;
        public static final int pcu_overlay_puzzle_portrait = R.drawable.pcu_overlay_puzzle_portrait;
        public static final int pcu_overlay_puzzle_portrait_us = R.drawable.pcu_overlay_puzzle_portrait_us;
        public static final int pcu_overlay_tile = R.drawable.pcu_overlay_tile;
        /**
         * The _uk and _us tote overlays are separate names as well, and the caller chooses between
         * them.
         */
        public static final int pcu_overlay_tote_uk = R.drawable.pcu_overlay_tote_uk;
        public static final int pcu_overlay_tote_us = R.drawable.pcu_overlay_tote_us;
        public static final int pcu_overlay_woodenheart = R.drawable.pcu_overlay_woodenheart;
    }

    /** Colour ids (plain colours and colour state lists). */
    public static class ColorRes {
        /**
         * These are resource ids, not ARGB values. Resolve them with getColor or getColorStateList
         * before passing them to a setter that takes a colour int.
         */
        public static final int btn_default_holo_red_light_color = R.color.btn_default_holo_red_light_color;
        public static final int btn_default_orange_color = R.color.btn_default_orange_color;
        public static final int btn_ornament_red_color = R.color.btn_ornament_red_color;
        public static final int btn_woodenheart_blue_color = R.color.btn_woodenheart_blue_color;
        public static final int button_light_color = R.color.button_light_color;
        public static final int clrBlack = R.color.clrBlack;
        public static final int clrBottomTabMenuBackground = R.color.clrBottomTabMenuBackground;
        public static final int clrBottomTabMenuSelectedColor = R.color.clrBottomTabMenuSelectedColor;
        public static final int clrGray = R.color.clrGray;
        public static final int clrRed = R.color.clrRed;
        public static final int clrWhite = R.color.clrWhite;
        public static final int clr_bottom_tab_menu_header_color = R.color.clr_bottom_tab_menu_header_color;
        /**
         * The same R field as Colors.colorPrimary and color.colorPrimary.
         */
        public static final int colorPrimary = R.color.colorPrimary;
        public static final int color_new_style_free = R.color.color_new_style_free;
        public static final int compose_text_color = R.color.compose_text_color;
        public static final int dot_notice_new_dark_red = R.color.dot_notice_new_dark_red;
        public static final int gray_colors_dark_border = R.color.gray_colors_dark_border;
        public static final int invalid_caption_color = R.color.invalid_caption_color;
        public static final int lightest_gray = R.color.lightest_gray;
        public static final int lightest_gray3 = R.color.lightest_gray3;
        public static final int mcrib_deluxe_txt_shoppingcart_title = R.color.mcrib_deluxe_txt_shoppingcart_title;
        public static final int md_btn_default_holo_light_color = R.color.md_btn_default_holo_light_color;
        public static final int md_clr_bg_edt = R.color.md_clr_bg_edt;
        public static final int md_clr_text_discount = R.color.md_clr_text_discount;
        public static final int pcu_add_image_background_color = R.color.pcu_add_image_background_color;
        public static final int pcu_add_image_txt_color = R.color.pcu_add_image_txt_color;
        public static final int pcu_button_disable = R.color.pcu_button_disable;
        public static final int primary_color = R.color.primary_color;
        public static final int puc_view_background_color = R.color.puc_view_background_color;
        public static final int radio_button_disable_color = R.color.radio_button_disable_color;
        public static final int shamrock_black_price = R.color.shamrock_black_price;
        public static final int shopping_cart_gray_text = R.color.shopping_cart_gray_text;
        public static final int text_light_gray = R.color.text_light_gray;
        public static final int transparent = R.color.transparent;
    }

    /** Layout ids. */
    public static class Layout {
        /**
         * R.layout ids, for inflating with LayoutInflater or for setContentView.
         */
        public static final int activity_upsell_template = R.layout.activity_upsell_template;
        public static final int fragment_upsell_dynamic_text = R.layout.fragment_upsell_dynamic_text;
        public static final int fragment_upsell_photoframe = R.layout.fragment_upsell_photoframe;
        public static final int fragment_upsell_pillow = R.layout.fragment_upsell_pillow;
        public static final int md_activity_loading = R.layout.md_activity_loading;
        public static final int md_fragment_blanket_po = R.layout.md_fragment_blanket_po;
        public static final int md_menu_tab_view = R.layout.md_menu_tab_view;
        public static final int md_upsell_dynamic_edit_text = R.layout.md_upsell_dynamic_edit_text;
        /**
         * The same R field as Layout2.view_holidaycard_loading.
         */
        public static final int view_holidaycard_loading = R.layout.view_holidaycard_loading;
    }

    /** Layout ids. */
    public static class Layout2 {
        /**
         * A second list of R.layout ids that reads the same R class as Layout and LayoutRes.
         */
        public static final int activity_holiday_editor = R.layout.activity_holiday_editor;
        public static final int activity_holidaycard_fullscreen_image = R.layout.activity_holidaycard_fullscreen_image;
        public static final int activity_photobook_pcu = R.layout.activity_photobook_pcu;
        public static final int activity_phototiles_gif_pcu = R.layout.activity_phototiles_gif_pcu;
        public static final int activity_tiles_pcu = R.layout.activity_tiles_pcu;
        public static final int adapter_options = R.layout.adapter_options;
        public static final int dialog_add_mask = R.layout.dialog_add_mask;
        public static final int dialog_promo_overlay = R.layout.dialog_promo_overlay;
        public static final int fragment_holidaycard = R.layout.fragment_holidaycard;
        public static final int fragment_holidaycard_edit_returning_address = R.layout.fragment_holidaycard_edit_returning_address;
        /**
         * A separate layout name for the _pad variant, chosen by the caller rather than by a
         * configuration qualifier.
         */
        public static final int fragment_holidaycard_edit_returning_address_pad = R.layout.fragment_holidaycard_edit_returning_address_pad;
        public static final int fragment_holidaycard_editor = R.layout.fragment_holidaycard_editor;
        public static final int fragment_holidaycard_personalize = R.layout.fragment_holidaycard_personalize;
        public static final int fragment_holidaycard_select_address_design = R.layout.fragment_holidaycard_select_address_design;
        public static final int fragment_text_edit = R.layout.fragment_text_edit;
        public static final int fragment_upsell_blanket = R.layout.fragment_upsell_blanket;
        public static final int fragment_upsell_blanket_item = R.layout.fragment_upsell_blanket_item;
        public static final int fragment_upsell_dynamic_size = R.layout.fragment_upsell_dynamic_size;
        public static final int fragment_upsell_dynamic_viewpager = R.layout.fragment_upsell_dynamic_viewpager;
        public static final int fragment_upsell_giftbox = R.layout.fragment_upsell_giftbox;
        public static final int fragment_upsell_grocery = R.layout.fragment_upsell_grocery;
        public static final int fragment_upsell_journal_text = R.layout.fragment_upsell_journal_text;
        public static final int fragment_upsell_journal_viewpager = R.layout.fragment_upsell_journal_viewpager;
        public static final int fragment_upsell_magnet = R.layout.fragment_upsell_magnet;
        public static final int fragment_upsell_mask = R.layout.fragment_upsell_mask;
        public static final int fragment_upsell_mask_text = R.layout.fragment_upsell_mask_text;
        public static final int fragment_upsell_mask_viewpager = R.layout.fragment_upsell_mask_viewpager;
        public static final int fragment_upsell_mcdreamy = R.layout.fragment_upsell_mcdreamy;
        public static final int fragment_upsell_mcribdeluxe = R.layout.fragment_upsell_mcribdeluxe;
        public static final int fragment_upsell_mcribdeluxe_depth = R.layout.fragment_upsell_mcribdeluxe_depth;
        public static final int fragment_upsell_mcribdeluxe_size = R.layout.fragment_upsell_mcribdeluxe_size;
        public static final int fragment_upsell_mug = R.layout.fragment_upsell_mug;
        public static final int fragment_upsell_mug_shamrock = R.layout.fragment_upsell_mug_shamrock;
        public static final int fragment_upsell_mug_text = R.layout.fragment_upsell_mug_text;
        public static final int fragment_upsell_mug_viewpager = R.layout.fragment_upsell_mug_viewpager;
        public static final int fragment_upsell_pillow_text = R.layout.fragment_upsell_pillow_text;
        public static final int fragment_upsell_pillow_viewpager = R.layout.fragment_upsell_pillow_viewpager;
        public static final int fragment_upsell_plate = R.layout.fragment_upsell_plate;
        public static final int fragment_upsell_poster = R.layout.fragment_upsell_poster;
        public static final int fragment_upsell_puzzle = R.layout.fragment_upsell_puzzle;
        public static final int fragment_upsell_title = R.layout.fragment_upsell_title;
        public static final int fragment_upsell_tshirt = R.layout.fragment_upsell_tshirt;
        public static final int fragment_upsell_wallframe = R.layout.fragment_upsell_wallframe;
        public static final int fragment_upsell_woodenheart = R.layout.fragment_upsell_woodenheart;
        public static final int item_holidaycard_envelope_template = R.layout.item_holidaycard_envelope_template;
        public static final int item_holidaycard_template = R.layout.item_holidaycard_template;
        public static final int item_upsell_template = R.layout.item_upsell_template;
        public static final int item_upsell_template_mask = R.layout.item_upsell_template_mask;
        public static final int layout_easel_panel = R.layout.layout_easel_panel;
        public static final int layout_envelope_view = R.layout.layout_envelope_view;
        public static final int layout_school_photo = R.layout.layout_school_photo;
        public static final int md_activity_gift_pca = R.layout.md_activity_gift_pca;
        public static final int md_activity_holidaycard = R.layout.md_activity_holidaycard;
        public static final int md_activity_ink_stamp = R.layout.md_activity_ink_stamp;
        public static final int md_activity_shoppingcart = R.layout.md_activity_shoppingcart;
        public static final int md_activity_upsell_fc_pca = R.layout.md_activity_upsell_fc_pca;
        public static final int md_adapter_ink_stamp = R.layout.md_adapter_ink_stamp;
        public static final int md_fragment_ink_stamp_design_layout = R.layout.md_fragment_ink_stamp_design_layout;
        public static final int md_fragment_ink_stamp_template_list_layout = R.layout.md_fragment_ink_stamp_template_list_layout;
        public static final int md_holidaycard_cart_item_linearlayout = R.layout.md_holidaycard_cart_item_linearlayout;
        public static final int md_item_selectsize_image = R.layout.md_item_selectsize_image;
        public static final int md_menu_caption_font = R.layout.md_menu_caption_font;
        public static final int md_menu_text_color = R.layout.md_menu_text_color;
        public static final int md_upload_progress_activity = R.layout.md_upload_progress_activity;
        public static final int md_upsell_item_switch_view = R.layout.md_upsell_item_switch_view;
        public static final int popupwindow_holidaycard_pricepicker = R.layout.popupwindow_holidaycard_pricepicker;
        public static final int spinner_holidaycard_item = R.layout.spinner_holidaycard_item;
        public static final int spinner_item_size = R.layout.spinner_item_size;
        public static final int upload_progress_list_item_uploading = R.layout.upload_progress_list_item_uploading;
        public static final int view_holidaycard_addimage = R.layout.view_holidaycard_addimage;
        public static final int view_holidaycard_loading = R.layout.view_holidaycard_loading;
        public static final int view_holidaycard_warning = R.layout.view_holidaycard_warning;
        public static final int view_upsell_warning = R.layout.view_upsell_warning;
    }

    /** Animation ids for activity and fragment transitions. */
    public static class AnimResources {
        /**
         * R.anim ids, for AnimationUtils.loadAnimation or for overridePendingTransition's enter
         * and exit arguments.
         */
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_in_short = R.anim.fade_in_short;
        public static final int fade_out = R.anim.fade_out;
        public static final int no_animation = R.anim.no_animation;
    }

    /** Animation ids for activity transitions. */
    public static class Anim {
        /**
         * Repeats two entries of AnimResources, reading the same R fields.
         */
        public static final int fade_in_short = R.anim.fade_in_short;
        public static final int no_animation = R.anim.no_animation;
    }

    /** Style ids. */
    public static class Style {
        /**
         * R.style ids, passed wherever a style or theme resource id is taken.
         */
        public static final int MyToolbarStyle = R.style.MyToolbarStyle;
        public static final int WebViewDialog = R.style.WebViewDialog;
    }

    /** The CustomButton styleable and the index of its text_cap_words attribute. */
    public static class Styleable {
        /**
         * The field is final but the array is not, and it is the same array object as
         * R.styleable.CustomButton, so a write through either changes both. obtainStyledAttributes
         * with this array returns a TypedArray laid out in the same order, which should be
         * recycled after reading.
         */
        public static final int[] CustomButton = R.styleable.CustomButton;
        /**
         * An index into that TypedArray, not a resource id, and valid only with the CustomButton
         * array.
         */
        public static final int CustomButton_text_cap_words = R.styleable.CustomButton_text_cap_words;
    }

    /** Colour ids looked up under this name. */
    public static class Colors {
        /**
         * The same R field as ColorRes.colorPrimary.
         */
        public static final int colorPrimary = R.color.colorPrimary;
    }

    /** Dimension ids. */
    public static class DimenRes {
        /**
         * Dimension ids, not sizes. getDimension or getDimensionPixelSize turns them into pixels
         * for the current screen density.
         */
        public static final int app_button_height = R.dimen.app_button_height;
        public static final int pcu_no_thanks_bottom_margin = R.dimen.pcu_no_thanks_bottom_margin;
        public static final int pcu_no_thanks_height = R.dimen.pcu_no_thanks_height;
        public static final int pillow_color = R.dimen.pillow_color;
        public static final int pillow_color_margin = R.dimen.pillow_color_margin;
        public static final int pillow_color_padding = R.dimen.pillow_color_padding;
        public static final int upsell_navigation_margintop = R.dimen.upsell_navigation_margintop;
    }

    /** Layout ids looked up under this name. */
    public static class LayoutRes {
        /**
         * An R.layout id, the same kind as those in Layout and Layout2.
         */
        public static final int fragment_upsell_dynamic = R.layout.fragment_upsell_dynamic;
    }

    /** Colour ids looked up under the lower-case name. */
    public static class color {
        /**
         * The same R field as ColorRes.colorPrimary and Colors.colorPrimary.
         */
        public static final int colorPrimary = R.color.colorPrimary;
    }

    /** String ids looked up under the lower-case name. */
    public static class string {
        /**
         * TXT_BACK, TXT_HC_ADD_TEXT, TXT_MASK_EDIT_TEXT, TXT_OK, TXT_PROCEED and
         * TXT_UPSELL_QUANTITY are also in DialogTextId and read the same R fields. The
         * TXT_MASK_SELECT_ and FACE_MASK entries exist only here.
         */
        public static final int TXT_BACK = R.string.TXT_BACK;
        public static final int TXT_FACE_MASKS_SIZE = R.string.TXT_FACE_MASKS_SIZE;
        public static final int TXT_FACE_MASK_SIZE = R.string.TXT_FACE_MASK_SIZE;
        public static final int TXT_HC_ADD_TEXT = R.string.TXT_HC_ADD_TEXT;
        public static final int TXT_MASK_EDIT_TEXT = R.string.TXT_MASK_EDIT_TEXT;
        public static final int TXT_MASK_SELECT_WARNING = R.string.TXT_MASK_SELECT_WARNING;
        public static final int TXT_MASK_SELECT_WARNING_2 = R.string.TXT_MASK_SELECT_WARNING_2;
        public static final int TXT_MASK_WARNING_TXT_EDIT = R.string.TXT_MASK_WARNING_TXT_EDIT;
        public static final int TXT_OK = R.string.TXT_OK;
        public static final int TXT_PROCEED = R.string.TXT_PROCEED;
        public static final int TXT_UPSELL_QUANTITY = R.string.TXT_UPSELL_QUANTITY;
    }
}
