package com.fenvimex.jlengine;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dialog_title_blue=0x7f050008;
        public static final int renren_sdk_edittext_bg=0x7f050001;
        public static final int renren_sdk_edittext_border=0x7f050000;
        public static final int renren_sdk_status_username_text=0x7f050003;
        public static final int renren_sdk_title_bg=0x7f050005;
        public static final int renren_sdk_title_border=0x7f050004;
        public static final int renren_sdk_title_text=0x7f050002;
        public static final int text_num_gray=0x7f050007;
        public static final int transparent=0x7f050006;
    }
    public static final class dimen {
        public static final int dialog_bottom_margin=0x7f070003;
        public static final int dialog_btn_close_right_margin=0x7f070004;
        public static final int dialog_btn_close_top_margin=0x7f070005;
        public static final int dialog_left_margin=0x7f070000;
        public static final int dialog_right_margin=0x7f070002;
        public static final int dialog_title_height=0x7f070007;
        public static final int dialog_title_logo_left_margin=0x7f070006;
        public static final int dialog_top_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int childbrowser_icon_arrow_left=0x7f020000;
        public static final int childbrowser_icon_arrow_right=0x7f020001;
        public static final int childbrowser_icon_close=0x7f020002;
        public static final int close=0x7f020003;
        public static final int facebook_icon=0x7f020004;
        public static final int gcm_ic_stat_gcm=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int renren_sdk_activity_title_bg=0x7f020008;
        public static final int renren_sdk_android_title_bg=0x7f020009;
        public static final int renren_sdk_android_title_logo=0x7f02000a;
        public static final int renren_sdk_edittext_bg=0x7f02000b;
        public static final int renren_sdk_login_button=0x7f02000c;
        public static final int renren_sdk_login_button_down=0x7f02000d;
        public static final int renren_sdk_login_button_up=0x7f02000e;
        public static final int renren_sdk_logo=0x7f02000f;
        public static final int renren_sdk_logout_button=0x7f020010;
        public static final int renren_sdk_logout_button_down=0x7f020011;
        public static final int renren_sdk_logout_button_up=0x7f020012;
        public static final int twitter_icon=0x7f020013;
        public static final int weibo_bg_btn=0x7f020014;
        public static final int weibo_bg_content=0x7f020015;
        public static final int weibo_bg_delwords=0x7f020016;
        public static final int weibo_bg_delwords_nor=0x7f020017;
        public static final int weibo_bg_delwords_sel=0x7f020018;
        public static final int weibo_bg_title=0x7f020019;
        public static final int weibo_close_normal=0x7f02001a;
        public static final int weibo_close_press=0x7f02001b;
        public static final int weibo_close_selector=0x7f02001c;
        public static final int weibo_del_pic=0x7f02001d;
        public static final int weibo_dialog_bg=0x7f02001e;
        public static final int weibo_dota=0x7f02001f;
        public static final int weibo_icon_delwords=0x7f020020;
        public static final int weibo_image_background=0x7f020021;
        public static final int weibo_title_logo=0x7f020022;
    }
    public static final class id {
        public static final int btnClose=0x7f0a001c;
        public static final int btnSend=0x7f0a001d;
        public static final int etEdit=0x7f0a0025;
        public static final int flPic=0x7f0a0022;
        public static final int gamelayout=0x7f0a0002;
        public static final int gcm_display=0x7f0a0000;
        public static final int gcm_options_clear=0x7f0a0026;
        public static final int gcm_options_exit=0x7f0a0027;
        public static final int ivDelPic=0x7f0a0024;
        public static final int ivImage=0x7f0a0023;
        public static final int llImage=0x7f0a001e;
        public static final int ll_text_limit_unit=0x7f0a0020;
        public static final int mainlayout=0x7f0a0001;
        public static final int renren_sdk_album_description_label=0x7f0a000b;
        public static final int renren_sdk_album_description_value=0x7f0a000c;
        public static final int renren_sdk_album_location_label=0x7f0a0009;
        public static final int renren_sdk_album_location_value=0x7f0a000a;
        public static final int renren_sdk_album_name_label=0x7f0a0005;
        public static final int renren_sdk_album_name_value=0x7f0a0006;
        public static final int renren_sdk_album_visible_label=0x7f0a0007;
        public static final int renren_sdk_album_visible_value=0x7f0a0008;
        public static final int renren_sdk_create_album_cancel=0x7f0a000e;
        public static final int renren_sdk_create_album_submit=0x7f0a000d;
        public static final int renren_sdk_login_confirm_button=0x7f0a0011;
        public static final int renren_sdk_login_entry_password=0x7f0a0010;
        public static final int renren_sdk_login_entry_username=0x7f0a000f;
        public static final int renren_sdk_photo_caption_counter=0x7f0a0016;
        public static final int renren_sdk_photo_caption_value=0x7f0a0017;
        public static final int renren_sdk_photo_view_image=0x7f0a0018;
        public static final int renren_sdk_profile_name=0x7f0a0004;
        public static final int renren_sdk_profile_photo=0x7f0a0003;
        public static final int renren_sdk_status_cancel=0x7f0a0015;
        public static final int renren_sdk_status_ch_counter=0x7f0a0012;
        public static final int renren_sdk_status_edit_text=0x7f0a0013;
        public static final int renren_sdk_status_publish=0x7f0a0014;
        public static final int renren_sdk_upload_photo_cancel=0x7f0a001a;
        public static final int renren_sdk_upload_photo_submit=0x7f0a0019;
        public static final int rlTitle=0x7f0a001b;
        public static final int rlTotal=0x7f0a001f;
        public static final int tv_text_limit=0x7f0a0021;
    }
    public static final class layout {
        public static final int gcm_main=0x7f030000;
        public static final int main=0x7f030001;
        public static final int renren_sdk_create_album=0x7f030002;
        public static final int renren_sdk_login_entry=0x7f030003;
        public static final int renren_sdk_status_pub=0x7f030004;
        public static final int renren_sdk_upload_photo=0x7f030005;
        public static final int weibo_share_mblog_view=0x7f030006;
    }
    public static final class menu {
        public static final int gcm_options_menu=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f06001c;
        public static final int gcm_already_registered=0x7f06002b;
        public static final int gcm_deleted=0x7f060031;
        public static final int gcm_error=0x7f06002f;
        public static final int gcm_error_config=0x7f06002a;
        public static final int gcm_message=0x7f06002e;
        public static final int gcm_options_clear=0x7f060039;
        public static final int gcm_options_exit=0x7f06003a;
        public static final int gcm_options_register=0x7f060037;
        public static final int gcm_options_unregister=0x7f060038;
        public static final int gcm_recoverable_error=0x7f060030;
        public static final int gcm_registered=0x7f06002c;
        public static final int gcm_server_register_error=0x7f060035;
        public static final int gcm_server_registered=0x7f060033;
        public static final int gcm_server_registering=0x7f060032;
        public static final int gcm_server_unregister_error=0x7f060036;
        public static final int gcm_server_unregistered=0x7f060034;
        public static final int gcm_unregistered=0x7f06002d;
        public static final int hello=0x7f06001b;
        public static final int move_storage=0x7f06003f;
        public static final int move_storage_deleting_internal=0x7f060041;
        public static final int move_storage_error=0x7f060042;
        public static final int move_storage_moving_patch=0x7f060040;
        public static final int quit_game_title_desc=0x7f06003d;
        public static final int quit_game_title_menu=0x7f06003c;
        public static final int renren_sdk_album_description_hint=0x7f06000b;
        public static final int renren_sdk_album_description_label=0x7f060005;
        public static final int renren_sdk_album_location_hint=0x7f06000a;
        public static final int renren_sdk_album_location_label=0x7f060004;
        public static final int renren_sdk_album_name_hint=0x7f060009;
        public static final int renren_sdk_album_name_label=0x7f060002;
        public static final int renren_sdk_album_visible_label=0x7f060003;
        public static final int renren_sdk_cancel=0x7f060007;
        public static final int renren_sdk_login=0x7f060019;
        public static final int renren_sdk_long_status=0x7f060013;
        public static final int renren_sdk_mobile_album=0x7f06000d;
        public static final int renren_sdk_object_init_error=0x7f060015;
        public static final int renren_sdk_password=0x7f060018;
        public static final int renren_sdk_photo_caption_hint=0x7f06000c;
        public static final int renren_sdk_publish_null_status_alert=0x7f060016;
        public static final int renren_sdk_publish_status_hint=0x7f060014;
        public static final int renren_sdk_status_cancel=0x7f060012;
        public static final int renren_sdk_status_hint=0x7f06000e;
        public static final int renren_sdk_status_publish=0x7f060011;
        public static final int renren_sdk_status_publish_failed=0x7f060010;
        public static final int renren_sdk_status_publish_success=0x7f06000f;
        public static final int renren_sdk_submit=0x7f060006;
        public static final int renren_sdk_title_label=0x7f060000;
        public static final int renren_sdk_title_upload_label=0x7f060001;
        public static final int renren_sdk_upload=0x7f060008;
        public static final int renren_sdk_upload_photo_change_user=0x7f06001a;
        public static final int renren_sdk_username=0x7f060017;
        public static final int revision=0x7f06003b;
        public static final int select_storage=0x7f06003e;
        public static final int weibo_app_name=0x7f060022;
        public static final int weibo_attention=0x7f06001d;
        public static final int weibo_cancel=0x7f060020;
        public static final int weibo_close=0x7f060024;
        public static final int weibo_del_pic=0x7f060029;
        public static final int weibo_delete_all=0x7f06001e;
        public static final int weibo_hello=0x7f060021;
        public static final int weibo_ok=0x7f06001f;
        public static final int weibo_please_login=0x7f060026;
        public static final int weibo_send=0x7f060023;
        public static final int weibo_send_failed=0x7f060028;
        public static final int weibo_send_sucess=0x7f060027;
        public static final int weibo_share_dialog_title=0x7f060025;
    }
    public static final class style {
        public static final int ContentOverlay=0x7f080000;
    }
    public static final class xml {
        public static final int cordova=0x7f040000;
        public static final int plugins=0x7f040001;
    }
}
