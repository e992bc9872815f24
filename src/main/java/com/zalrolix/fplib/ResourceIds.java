/*
 * Exposes the library's resource ids as static int fields in nested classes, one class per
 * resource kind, so code can write ResourceIds.Drawable.folder instead of reaching into R. Each
 * field is set straight from the R field of the same name, so renaming or deleting a resource
 * breaks compilation here until the matching line is changed too. The classes have no methods and
 * no other state, so no call order matters.
 */
package com.zalrolix.fplib;

/**
 * Resource ids the library reads, grouped by kind. Each field holds the id of the resource of the
 * same name in R.
 */
public class ResourceIds {

    /** Animations. */
    public static class Anim {
        /**
         * R.anim is read only in this group, so an animation the library should reach needs its
         * own line here as well as its file under res.
         */
        public static final int fade_in_short = R.anim.fade_in_short;
        public static final int no_animation = R.anim.no_animation;
    }

    /** Colours. */
    public static class ColorRes {
        /**
         * The colour names mix a clr prefix, snake_case and camelCase; each one must match its
         * R.color field exactly, since the initializer names that field directly. A value here is
         * a resource id, not a colour, so it has to be resolved through a Context or Resources
         * before it can be used as an ARGB int.
         */
        public static final int bg_gray = R.color.bg_gray;
        public static final int caption_menu_text = R.color.caption_menu_text;
        public static final int clrBlack = R.color.clrBlack;
        public static final int clrBottomBarPressedText = R.color.clrBottomBarPressedText;
        public static final int clrGray = R.color.clrGray;
        public static final int clrTurquoise = R.color.clrTurquoise;
        public static final int clrWhite = R.color.clrWhite;
        public static final int clr_text_discount = R.color.clr_text_discount;
        public static final int colorPrimary = R.color.colorPrimary;
        public static final int google_photo_source_color = R.color.google_photo_source_color;
        public static final int select_photo_highlight = R.color.select_photo_highlight;
        public static final int selectphoto_title_gray = R.color.selectphoto_title_gray;
        public static final int title_text = R.color.title_text;
    }

    /** Dimensions. */
    public static class Dimen {
        /**
         * The value is the id of a dimension resource, not a length in pixels; turn it into pixels
         * through Resources, for example getDimensionPixelSize, before sizing a view with it.
         */
        public static final int photo_source_tab_bar_height = R.dimen.photo_source_tab_bar_height;
    }

    /** Drawables. */
    public static class Drawable {
        /**
         * Drawable ids for icons and images; like every entry in this class they are plain ints
         * that need a Context or Resources to become a Drawable.
         */
        public static final int filters_icn_3x = R.drawable.filters_icn_3x;
        public static final int folder = R.drawable.folder;
        public static final int ic_action_tick = R.drawable.ic_action_tick;
        public static final int ic_checkbox_circle_white = R.drawable.ic_checkbox_circle_white;
        public static final int ic_checkbox_marked_blue = R.drawable.ic_checkbox_marked_blue;
        public static final int ic_checkbox_marked_grey = R.drawable.ic_checkbox_marked_grey;
        /**
         * Each source icon from ic_dropbox to ic_snapfish in this list has a twin ending in
         * _selected, so a source added here needs both entries to keep the list consistent.
         */
        public static final int ic_dropbox = R.drawable.ic_dropbox;
        public static final int ic_dropbox_selected = R.drawable.ic_dropbox_selected;
        public static final int ic_empty = R.drawable.ic_empty;
        public static final int ic_error = R.drawable.ic_error;
        public static final int ic_facebook = R.drawable.ic_facebook;
        public static final int ic_facebook_selected = R.drawable.ic_facebook_selected;
        public static final int ic_freeprints = R.drawable.ic_freeprints;
        public static final int ic_freeprints_selected = R.drawable.ic_freeprints_selected;
        public static final int ic_google_drive = R.drawable.ic_google_drive;
        public static final int ic_google_drive_selected = R.drawable.ic_google_drive_selected;
        public static final int ic_help_livechat = R.drawable.ic_help_livechat;
        public static final int ic_instagram = R.drawable.ic_instagram;
        public static final int ic_instagram_selected = R.drawable.ic_instagram_selected;
        public static final int ic_onedrive = R.drawable.ic_onedrive;
        public static final int ic_onedrive_selected = R.drawable.ic_onedrive_selected;
        public static final int ic_photos = R.drawable.ic_photos;
        public static final int ic_photos_selected = R.drawable.ic_photos_selected;
        public static final int ic_picasa = R.drawable.ic_picasa;
        public static final int ic_picasa_selected = R.drawable.ic_picasa_selected;
        public static final int ic_recentphotos = R.drawable.ic_recentphotos;
        public static final int ic_recentphotos_selected = R.drawable.ic_recentphotos_selected;
        public static final int ic_snapfish = R.drawable.ic_snapfish;
        public static final int ic_snapfish_selected = R.drawable.ic_snapfish_selected;
        /**
         * The flip and rotate menu icons pair a plain name with an _h twin, while the replace icon
         * uses _normal and _highlight instead; keep both halves of a pair when adding or removing
         * one.
         */
        public static final int menu_icon_fliph = R.drawable.menu_icon_fliph;
        public static final int menu_icon_fliph_h = R.drawable.menu_icon_fliph_h;
        public static final int menu_icon_flipv = R.drawable.menu_icon_flipv;
        public static final int menu_icon_flipv_h = R.drawable.menu_icon_flipv_h;
        public static final int menu_icon_replace_highlight = R.drawable.menu_icon_replace_highlight;
        public static final int menu_icon_replace_normal = R.drawable.menu_icon_replace_normal;
        public static final int menu_icon_rotate = R.drawable.menu_icon_rotate;
        public static final int menu_icon_rotate_h = R.drawable.menu_icon_rotate_h;
        /**
         * Like ic_empty and ic_error, this entry has no _selected or highlight twin in the list.
         */
        public static final int silhouette = R.drawable.silhouette;
    }

    /** View ids. */
    public static class IdRes {
        /**
         * View ids, used with findViewById or view binding lookups in the layouts listed under
         * Layout. The spelling "seperator" is kept as it stands because it must match the R.id
         * name; changing it here alone would name an R field that does not exist and fail to
         * compile.
         */
        public static final int LinearLayout_seperator_line = R.id.LinearLayout_seperator_line;
        public static final int LinearLayout_seperator_line_0 = R.id.LinearLayout_seperator_line_0;
        /**
         * The three TextView_ ids share one naming pattern; a view is found only when the id given
         * to findViewById was declared in the layout that was inflated.
         */
        public static final int TextView_left = R.id.TextView_left;
        public static final int TextView_right = R.id.TextView_right;
        public static final int TextView_title = R.id.TextView_title;
        public static final int albumCount = R.id.albumCount;
        public static final int albumCover = R.id.albumCover;
        public static final int albumTitle = R.id.albumTitle;
        public static final int border = R.id.border;
        public static final int bottom_navigation = R.id.bottom_navigation;
        public static final int btn_close_premade = R.id.btn_close_premade;
        public static final int btn_login_google_photo = R.id.btn_login_google_photo;
        public static final int btn_settings = R.id.btn_settings;
        public static final int container = R.id.container;
        public static final int content_container = R.id.content_container;
        public static final int date_select_status = R.id.date_select_status;
        public static final int date_title = R.id.date_title;
        public static final int descText = R.id.descText;
        public static final int dropbox_pager = R.id.dropbox_pager;
        public static final int emptyPhotoView = R.id.emptyPhotoView;
        public static final int emptyPhotoViewTxtInfo = R.id.emptyPhotoViewTxtInfo;
        public static final int emptyPhotoViewTxtTitle = R.id.emptyPhotoViewTxtTitle;
        public static final int full_screen_view = R.id.full_screen_view;
        public static final int google_photo_container = R.id.google_photo_container;
        public static final int image_loading = R.id.image_loading;
        public static final int indicator = R.id.indicator;
        public static final int indicator_overflow = R.id.indicator_overflow;
        public static final int layout_banner = R.id.layout_banner;
        public static final int layout_banner_premade = R.id.layout_banner_premade;
        public static final int layout_banner_social = R.id.layout_banner_social;
        public static final int layout_loading = R.id.layout_loading;
        public static final int layout_premade_seemybooks = R.id.layout_premade_seemybooks;
        public static final int layout_topbar = R.id.layout_topbar;
        public static final int loading = R.id.loading;
        public static final int mainButton = R.id.mainButton;
        public static final int main_layout = R.id.main_layout;
        /**
         * The two navigation ids sit beside bottom_navigation in this list and are ordinary view
         * ids like the rest, compared as plain ints.
         */
        public static final int navigation_files = R.id.navigation_files;
        public static final int navigation_photos = R.id.navigation_photos;
        public static final int overlay = R.id.overlay;
        public static final int pager = R.id.pager;
        public static final int pageview_container = R.id.pageview_container;
        public static final int photoThumb = R.id.photoThumb;
        public static final int photos_select_all = R.id.photos_select_all;
        public static final int progressIndicator = R.id.progressIndicator;
        public static final int recycleview = R.id.recycleview;
        public static final int root_layout = R.id.root_layout;
        public static final int select_photo_bottom_bar = R.id.select_photo_bottom_bar;
        public static final int select_status = R.id.select_status;
        public static final int selectphoto_root_view = R.id.selectphoto_root_view;
        public static final int sourceTabLayout = R.id.sourceTabLayout;
        public static final int take_photo = R.id.take_photo;
        public static final int text_layout = R.id.text_layout;
        public static final int text_tip = R.id.text_tip;
        public static final int tv_photo_access_des = R.id.tv_photo_access_des;
        public static final int tv_photo_access_disable = R.id.tv_photo_access_disable;
        public static final int txt_premade_tip1 = R.id.txt_premade_tip1;
        public static final int txt_premade_tip2 = R.id.txt_premade_tip2;
        public static final int vg_permission_prompt = R.id.vg_permission_prompt;
        public static final int web = R.id.web;
    }

    /** Layouts. */
    public static class Layout {
        /**
         * Every layout id here carries the fplib_ prefix used by the R.layout names; a value is
         * passed to setContentView or a LayoutInflater, which both take a layout resource id.
         */
        public static final int fplib_activity_selectphoto = R.layout.fplib_activity_selectphoto;
        public static final int fplib_activity_selectphoto_new = R.layout.fplib_activity_selectphoto_new;
        public static final int fplib_activity_photo_edit = R.layout.fplib_activity_photo_edit;
        /**
         * The two dropbox layouts differ only by the _naviontop suffix; each needs its own entry
         * because each is a separate R.layout field.
         */
        public static final int fplib_fragment_dropbox_selectphoto = R.layout.fplib_fragment_dropbox_selectphoto;
        public static final int fplib_fragment_dropbox_selectphoto_naviontop = R.layout.fplib_fragment_dropbox_selectphoto_naviontop;
        public static final int fplib_fragment_photo_edit = R.layout.fplib_fragment_photo_edit;
        public static final int fplib_fragment_selectphoto = R.layout.fplib_fragment_selectphoto;
        public static final int fplib_layout_album_cell = R.layout.fplib_layout_album_cell;
        public static final int fplib_layout_datetitle_cell = R.layout.fplib_layout_datetitle_cell;
        public static final int fplib_layout_photo_cell = R.layout.fplib_layout_photo_cell;
        public static final int fplib_wd_menu_view = R.layout.fplib_wd_menu_view;
        public static final int fplib_wd_menu_view_button = R.layout.fplib_wd_menu_view_button;
    }

    /** Strings. */
    public static class StringIds {
        /**
         * String ids; the text is obtained through getString on a Context or Resources, and
         * formatted strings take their arguments there. The names mix upper-case keys and
         * lower-case keys, and each must match its R.string field exactly.
         */
        public static final int BTN_DONOT_SAVE = R.string.BTN_DONOT_SAVE;
        public static final int BTN_SAVE = R.string.BTN_SAVE;
        public static final int DLG_TEXT_NETWORK_ERROR = R.string.DLG_TEXT_NETWORK_ERROR;
        public static final int DLG_TITLE_UNSAVED_CHANGES = R.string.DLG_TITLE_UNSAVED_CHANGES;
        public static final int DLG_TITLE_WARNING_SMALL_PHOTO = R.string.DLG_TITLE_WARNING_SMALL_PHOTO;
        public static final int DLG_TXT_ALERTTOSAVE = R.string.DLG_TXT_ALERTTOSAVE;
        public static final int FB_COVER_PHOTOS = R.string.FB_COVER_PHOTOS;
        public static final int FB_MOBILE_UPLOADS = R.string.FB_MOBILE_UPLOADS;
        public static final int FB_PHOTOS_OF_YOU = R.string.FB_PHOTOS_OF_YOU;
        public static final int FB_PROFILE_PICTURES = R.string.FB_PROFILE_PICTURES;
        public static final int FB_TIMELINE_PHOTOS = R.string.FB_TIMELINE_PHOTOS;
        public static final int TITLE_ADJUSTPHOTO = R.string.TITLE_ADJUSTPHOTO;
        public static final int TITLE_GD_SHARED_WITH_ME = R.string.TITLE_GD_SHARED_WITH_ME;
        public static final int TXT_ALBUMS = R.string.TXT_ALBUMS;
        public static final int TXT_BY_BY_SELECTION = R.string.TXT_BY_BY_SELECTION;
        public static final int TXT_BY_DATE = R.string.TXT_BY_DATE;
        public static final int TXT_CANCEL = R.string.TXT_CANCEL;
        public static final int TXT_DELETE_ALL = R.string.TXT_DELETE_ALL;
        public static final int TXT_DLG_MESSAGE_ALREADY_SELECTED = R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED;
        public static final int TXT_DLG_MESSAGE_ALREADY_SELECTED_MULTI = R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED_MULTI;
        public static final int TXT_DLG_TITLE_ALREADY_SELECTED = R.string.TXT_DLG_TITLE_ALREADY_SELECTED;
        public static final int TXT_DONE = R.string.TXT_DONE;
        public static final int TXT_DROP_BOX_ERROR = R.string.TXT_DROP_BOX_ERROR;
        public static final int TXT_EMPTY_FOLDER = R.string.TXT_EMPTY_FOLDER;
        public static final int TXT_EMPTY_FOLDER_FREEPRINTS = R.string.TXT_EMPTY_FOLDER_FREEPRINTS;
        public static final int TXT_FETCHING = R.string.TXT_FETCHING;
        public static final int TXT_FILE_TOO_LARGE_INFO = R.string.TXT_FILE_TOO_LARGE_INFO;
        public static final int TXT_FILE_TOO_LARGE_TITLE = R.string.TXT_FILE_TOO_LARGE_TITLE;
        public static final int TXT_FULLSCREEN_PREVIEW = R.string.TXT_FULLSCREEN_PREVIEW;
        public static final int TXT_GETTING_HISTORY_MSG = R.string.TXT_GETTING_HISTORY_MSG;
        /**
         * "HORIXONTAL" is spelled as in R.string; correcting the spelling only here would stop the
         * line from compiling.
         */
        public static final int TXT_HORIXONTAL_FLIP = R.string.TXT_HORIXONTAL_FLIP;
        public static final int TXT_LOADING = R.string.TXT_LOADING;
        public static final int TXT_NO = R.string.TXT_NO;
        public static final int TXT_OK = R.string.TXT_OK;
        public static final int TXT_PHOTOS = R.string.TXT_PHOTOS;
        public static final int TXT_PREMADEBOOK_BANNER_TIP2 = R.string.TXT_PREMADEBOOK_BANNER_TIP2;
        public static final int TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM = R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM;
        public static final int TXT_RECENT_PHOTOS = R.string.TXT_RECENT_PHOTOS;
        public static final int TXT_SELECT_ALL = R.string.TXT_SELECT_ALL;
        /**
         * Count and title strings like this one are resolved per locale at getString time, so the
         * same id can give different text on different devices.
         */
        public static final int TXT_SELECT_COUNT_TITLE = R.string.TXT_SELECT_COUNT_TITLE;
        public static final int TXT_SELECT_ONEPHOTO_TITLE = R.string.TXT_SELECT_ONEPHOTO_TITLE;
        public static final int TXT_SELECT_PHOTO = R.string.TXT_SELECT_PHOTO;
        public static final int TXT_SELECT_PHOTOS_FILTER = R.string.TXT_SELECT_PHOTOS_FILTER;
        public static final int TXT_SELECT_PHOTOS_TITLE = R.string.TXT_SELECT_PHOTOS_TITLE;
        public static final int TXT_SKIP = R.string.TXT_SKIP;
        public static final int TXT_SORT = R.string.TXT_SORT;
        public static final int TXT_SORT_DLG_MSG = R.string.TXT_SORT_DLG_MSG;
        public static final int TXT_TITLE_CLEAR_ALL_WAITING = R.string.TXT_TITLE_CLEAR_ALL_WAITING;
        public static final int TXT_TITLE_SELECT_ALL_WAITING = R.string.TXT_TITLE_SELECT_ALL_WAITING;
        public static final int TXT_VERTICAL_FLIP = R.string.TXT_VERTICAL_FLIP;
        public static final int TXT_YES = R.string.TXT_YES;
        /**
         * Both app_ entries are string resource ids, not the values themselves; the package and
         * product names are only known after resolving them through a Context.
         */
        public static final int app_package_name = R.string.app_package_name;
        public static final int app_product_name = R.string.app_product_name;
        public static final int camera_permission_denied_toast = R.string.camera_permission_denied_toast;
        public static final int navigate_next = R.string.navigate_next;
        public static final int please_free_up_some_space = R.string.please_free_up_some_space;
        /**
         * The _ET entry is a separate resource from the one above, so each one is resolved to its
         * own text.
         */
        public static final int select_photos_to_continue = R.string.select_photos_to_continue;
        public static final int select_photos_to_continue_ET = R.string.select_photos_to_continue_ET;
        public static final int strReplace = R.string.strReplace;
        public static final int strRotate = R.string.strRotate;
    }

    /** Styles and themes. */
    public static class Style {
        /**
         * Style ids; AlertDialogTheme is an int that can be passed where a theme resource id is
         * taken, such as the AlertDialog.Builder constructor with a Context and a theme.
         */
        public static final int AlertDialogTheme = R.style.AlertDialogTheme;
        /**
         * The underscores stand where the dots of a style name go, because R field names cannot
         * contain dots.
         */
        public static final int Theme_VPI_SelectPhotos = R.style.Theme_VPI_SelectPhotos;
    }
}
