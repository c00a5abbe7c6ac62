package com.sellevo.seafight;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int game_type=0x7f050000;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int corabl_1_10=0x7f020000;
        public static final int corabl_1_16=0x7f020001;
        public static final int corabl_2_10=0x7f020002;
        public static final int corabl_2_16=0x7f020003;
        public static final int corabl_3_10=0x7f020004;
        public static final int corabl_3_16=0x7f020005;
        public static final int corabl_4_10=0x7f020006;
        public static final int corabl_4_16=0x7f020007;
        public static final int gtex=0x7f020008;
        public static final int gtex01=0x7f020009;
        public static final int gtex02=0x7f02000a;
        public static final int gtex03=0x7f02000b;
        public static final int gtex04=0x7f02000c;
        public static final int gtex05=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int tex_v1=0x7f02000f;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f07000b;
        public static final int LinearLayout02=0x7f07000e;
        public static final int LinearLayout03=0x7f070009;
        public static final int ListView01=0x7f070024;
        public static final int TableLayout01=0x7f07002a;
        public static final int TextView01=0x7f070004;
        public static final int TextView02=0x7f070006;
        public static final int TextViewPost=0x7f070000;
        public static final int TextView_newusername=0x7f070025;
        public static final int TextView_password=0x7f070026;
        public static final int TextView_username=0x7f07002c;
        public static final int about=0x7f07003b;
        public static final int account=0x7f070039;
        public static final int ad2=0x7f070012;
        public static final int auto_accept=0x7f070021;
        public static final int button_createuser=0x7f07002b;
        public static final int button_disconnect=0x7f070030;
        public static final int button_other_apps=0x7f070002;
        public static final int button_reset_helpers=0x7f07001b;
        public static final int button_signinuser=0x7f070031;
        public static final int button_stats=0x7f07002f;
        public static final int cfm_password=0x7f070028;
        public static final int corners_can_touch=0x7f070014;
        public static final int double_tap_selection=0x7f070017;
        public static final int field_size=0x7f070013;
        public static final int fire=0x7f070033;
        public static final int layout_levellistrow=0x7f070008;
        public static final int layout_selectorlist=0x7f07001e;
        public static final int login_credentials=0x7f070020;
        public static final int login_remember=0x7f070029;
        public static final int looses=0x7f07002e;
        public static final int mark_impossible_cells=0x7f070019;
        public static final int myview=0x7f070011;
        public static final int newgame=0x7f070038;
        public static final int options=0x7f07003a;
        public static final int password=0x7f070027;
        public static final int play=0x7f070036;
        public static final int progress=0x7f070032;
        public static final int rotate=0x7f070037;
        public static final int schematic_ships=0x7f070015;
        public static final int show_cells_markers=0x7f070018;
        public static final int show_messages=0x7f07001a;
        public static final int sound_fx_volume=0x7f07001c;
        public static final int sound_fx_waiting_volume=0x7f07001d;
        public static final int status=0x7f07000a;
        public static final int text_endcondition=0x7f070003;
        public static final int text_score=0x7f070005;
        public static final int text_time=0x7f070007;
        public static final int toFoe=0x7f070035;
        public static final int toOwn=0x7f070034;
        public static final int total_games=0x7f07000f;
        public static final int typed_games=0x7f070010;
        public static final int username=0x7f07000c;
        public static final int version=0x7f070001;
        public static final int vibrate_on_hit=0x7f070016;
        public static final int wait_layout=0x7f070022;
        public static final int wait_status=0x7f070023;
        public static final int wait_title=0x7f07001f;
        public static final int waiting=0x7f07000d;
        public static final int wins=0x7f07002d;
    }
    public static final class layout {
        public static final int about_view=0x7f030000;
        public static final int end_game=0x7f030001;
        public static final int levellistrow=0x7f030002;
        public static final int main=0x7f030003;
        public static final int new_game=0x7f030004;
        public static final int options_view=0x7f030005;
        public static final int selectorlist=0x7f030006;
        public static final int xmpp_create=0x7f030007;
        public static final int xmpp_disconnect=0x7f030008;
        public static final int xmpp_login=0x7f030009;
        public static final int xmpp_wait=0x7f03000a;
    }
    public static final class menu {
        public static final int commands=0x7f060000;
        public static final int menu=0x7f060001;
    }
    public static final class raw {
        public static final int bomb02=0x7f040000;
        public static final int bomb04=0x7f040001;
        public static final int bomb06=0x7f040002;
        public static final int ring03=0x7f040003;
        public static final int ring04=0x7f040004;
    }
    public static final class string {
        public static final int about_msg=0x7f080010;
        public static final int about_separator=0x7f080040;
        public static final int about_title=0x7f080031;
        public static final int about_ver=0x7f080011;
        public static final int app_name=0x7f080000;
        public static final int ask_invite_player=0x7f080054;
        public static final int auto_accept=0x7f080059;
        public static final int button_menu_about=0x7f080005;
        public static final int button_menu_help=0x7f080004;
        public static final int button_menu_options=0x7f080003;
        public static final int button_menu_play=0x7f080002;
        public static final int button_menu_play_network=0x7f08005f;
        public static final int button_menu_quit=0x7f080006;
        public static final int cancel=0x7f080001;
        public static final int choose_game_type=0x7f08004b;
        public static final int close=0x7f08000f;
        public static final int connecting_title=0x7f08006c;
        public static final int connection_error=0x7f080023;
        public static final int create_user=0x7f080035;
        public static final int d0=0x7f080070;
        public static final int d1=0x7f080071;
        public static final int d10=0x7f08007a;
        public static final int d11=0x7f08007b;
        public static final int d12=0x7f08007c;
        public static final int d13=0x7f08007d;
        public static final int d14=0x7f08007e;
        public static final int d15=0x7f08007f;
        public static final int d16=0x7f080080;
        public static final int d17=0x7f080081;
        public static final int d2=0x7f080072;
        public static final int d3=0x7f080073;
        public static final int d4=0x7f080074;
        public static final int d5=0x7f080075;
        public static final int d6=0x7f080076;
        public static final int d7=0x7f080077;
        public static final int d8=0x7f080078;
        public static final int d9=0x7f080079;
        public static final int defeat=0x7f080021;
        public static final int defeats_text=0x7f080066;
        public static final int dots_title=0x7f08006f;
        public static final int double_tap_selection=0x7f080085;
        public static final int elapsed_time_fmt=0x7f08006a;
        public static final int end_game_scoring=0x7f08001e;
        public static final int end_game_time=0x7f08001f;
        public static final int error_registering_game=0x7f08004f;
        public static final int exit=0x7f08000a;
        public static final int exit_message=0x7f08000c;
        public static final int exit_title=0x7f08000b;
        public static final int field_size_10=0x7f080018;
        public static final int field_size_16=0x7f080019;
        public static final int field_size_18=0x7f08001a;
        public static final int foe_hit_section_msg=0x7f080046;
        public static final int foe_hit_ship_msg=0x7f080047;
        public static final int foe_miss_msg=0x7f080048;
        public static final int helpers=0x7f080084;
        public static final int hide=0x7f080060;
        public static final int hint_field_foe_you_turn=0x7f080027;
        public static final int hint_setup=0x7f080026;
        public static final int invalid_login=0x7f080025;
        public static final int invite_from=0x7f08005b;
        public static final int login_cfm_password=0x7f08003d;
        public static final int login_connecting=0x7f08003a;
        public static final int login_credentials=0x7f080033;
        public static final int login_credentials_fmt=0x7f080034;
        public static final int login_current=0x7f080039;
        public static final int login_disconnect=0x7f080036;
        public static final int login_email=0x7f08003f;
        public static final int login_error=0x7f080024;
        public static final int login_options=0x7f08003e;
        public static final int login_password=0x7f08003c;
        public static final int login_remember=0x7f080038;
        public static final int login_title=0x7f080032;
        public static final int login_username=0x7f08003b;
        public static final int look_n_feel=0x7f080083;
        public static final int looses_fmt=0x7f080064;
        public static final int mainmenu_title=0x7f080008;
        public static final int mark_impossible_cells=0x7f08004a;
        public static final int menu_about=0x7f080016;
        public static final int menu_account=0x7f080014;
        public static final int menu_new_game=0x7f080013;
        public static final int menu_options=0x7f080015;
        public static final int menu_refresh=0x7f08005c;
        public static final int new_game_local=0x7f08001c;
        public static final int new_game_network=0x7f08001d;
        public static final int new_game_title=0x7f080017;
        public static final int no=0x7f08000e;
        public static final int no_opponent=0x7f080068;
        public static final int noconnection_title=0x7f08006d;
        public static final int not_signedin=0x7f080007;
        public static final int ok=0x7f080062;
        public static final int opponent_is_phone=0x7f080069;
        public static final int opponent_lost=0x7f080061;
        public static final int other_apps=0x7f080082;
        public static final int random_msg=0x7f080012;
        public static final int rejected_invite_from=0x7f08005a;
        public static final int reset_helpers=0x7f080041;
        public static final int reset_helpers_q=0x7f080042;
        public static final int retry=0x7f080050;
        public static final int schematic_ships=0x7f08002a;
        public static final int score_format=0x7f080022;
        public static final int settings_common=0x7f080030;
        public static final int settings_sound=0x7f08002f;
        public static final int settings_title=0x7f08002e;
        public static final int show_cells_markers=0x7f080086;
        public static final int show_game_messages=0x7f080049;
        public static final int show_stats=0x7f08006b;
        public static final int signin_user=0x7f080037;
        public static final int sound_fx_volume=0x7f08002c;
        public static final int sound_fx_waiting_volume=0x7f08002d;
        public static final int status_registering_game=0x7f08004e;
        public static final int status_waiting_login=0x7f08004d;
        public static final int syncing_title=0x7f08006e;
        public static final int total_games_fmt=0x7f080055;
        public static final int touch_corners_yes=0x7f08001b;
        public static final int typed_games_fmt=0x7f080056;
        public static final int use_sounds=0x7f08002b;
        public static final int version_string=0x7f080028;
        public static final int vibrate_on_hit=0x7f080029;
        public static final int wait_aa_time_format=0x7f080052;
        public static final int wait_accept_invite_fmt=0x7f080058;
        public static final int wait_accept_invite_title=0x7f080057;
        public static final int wait_network_reaction=0x7f08005d;
        public static final int wait_network_reaction_msg=0x7f08005e;
        public static final int wait_time_format=0x7f080051;
        public static final int wait_title=0x7f080009;
        public static final int waiting_is_a_bot=0x7f080053;
        public static final int win=0x7f080020;
        public static final int wins_fmt=0x7f080063;
        public static final int wins_text=0x7f080065;
        public static final int wrong_field_state=0x7f08004c;
        public static final int yes=0x7f08000d;
        public static final int you=0x7f080067;
        public static final int you_hit_section_msg=0x7f080043;
        public static final int you_hit_ship_msg=0x7f080044;
        public static final int you_miss_msg=0x7f080045;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_admob_android_ads_AdView_com.admob.android.ads.AdView.
           <p>Includes the following attribute:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_backgroundColor com.admob.android.ads.AdView_backgroundColor}</code></td><td> AdView attributes
We require users to declare all attributes in their own namespace
          Note: the white space is required so Eclipse may fill in the attribute name on the correct namespace</td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_keywords com.admob.android.ads.AdView_keywords}</code></td><td> Comma separated keywords to associate with the ad view. </td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_primaryTextColor com.admob.android.ads.AdView_primaryTextColor}</code></td><td> Primary text color (titles). </td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_refreshInterval com.admob.android.ads.AdView_refreshInterval}</code></td><td> The refresh interval for the ad view (in seconds). </td></tr>
           <tr><td><code>{@link #com_admob_android_ads_AdView_secondaryTextColor com.admob.android.ads.AdView_secondaryTextColor}</code></td><td> Secondary text color (descriptions). </td></tr>
           </table>
           @see #com_admob_android_ads_AdView_backgroundColor
           @see #com_admob_android_ads_AdView_keywords
           @see #com_admob_android_ads_AdView_primaryTextColor
           @see #com_admob_android_ads_AdView_refreshInterval
           @see #com_admob_android_ads_AdView_secondaryTextColor
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.sellevo.seafight.R.attr#backgroundColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.


          <p>May be an integer value, such as "<code>0xffffffff"</code>.




          <p>This may also be a reference to a resource (in the form
"<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          <p>Default value for AdView_backgroundColor is <code>0xff000000</code>
          
          @attr description

          @see #com_admob_android_ads_AdView
        */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
          <p>This symbol is the offset where the {@link com.sellevo.seafight.R.attr#keywords}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.


          <p>May be a string value, such as "<code>&quot;Hello World!&quot;</code>".

          @attr description

          @see #com_admob_android_ads_AdView
        */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
          <p>This symbol is the offset where the {@link com.sellevo.seafight.R.attr#primaryTextColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.


          <p>May be an integer value, such as "<code>0xffffffff"</code>.




          <p>This may also be a reference to a resource (in the form
"<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          <p>Default value for AdView_primaryTextColor is <code>0xffffffff</code>
          
          @attr description

          @see #com_admob_android_ads_AdView
        */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
          <p>This symbol is the offset where the {@link com.sellevo.seafight.R.attr#refreshInterval}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.


          <p>May be an integer value, such as "<code>100</code>".

          @attr description

          @see #com_admob_android_ads_AdView
        */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
          <p>This symbol is the offset where the {@link com.sellevo.seafight.R.attr#secondaryTextColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.


          <p>May be an integer value, such as "<code>0xffffffff"</code>.




          <p>This may also be a reference to a resource (in the form
"<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
          <p>Default value for AdView_secondaryTextColor is <code>0xffaaaaaa</code>
          
          @attr description

          @see #com_admob_android_ads_AdView
        */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
}
