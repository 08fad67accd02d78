package cn.soltatro.diarytodo;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int in_from_right = 2130771997;

    public static int out_to_right = 2130772017;
  }

  public static final class attr {
    private attr() {}

    public static int floatingActionButtonBackgroundColor = 2130903530;

    public static int menuIconColor = 2130903842;

    public static int navigationViewColorAccent = 2130903909;

    public static int popupMenuCornerRadius = 2130903964;

    public static int rippleColorAccent = 2130904000;

    public static int rippleColorPrimary = 2130904001;

    public static int windowBackgroundColor = 2130904326;

    public static int windowLightNavigationBar = 2130904331;

    public static int windowLightStatusBar = 2130904332;
  }

  public static final class color {
    private color() {}

    public static int Black = 2131034112;

    public static int Blue = 2131034113;

    public static int Dark = 2131034114;

    public static int MatchaGreen = 2131034115;

    public static int NewYearRed = 2131034116;

    public static int White = 2131034117;

    public static int colorAccent = 2131034163;

    public static int colorPrimary = 2131034164;

    public static int colorPrimaryDark = 2131034165;

    public static int ic_launcher_background = 2131034214;
  }

  public static final class dimen {
    private dimen() {}

    public static int fab_margin = 2131099792;
  }

  public static final class drawable {
    private drawable() {}

    public static int dialog_background = 2131165318;

    public static int ic_account = 2131165319;

    public static int ic_account_group = 2131165320;

    public static int ic_android_debug_bridge = 2131165321;

    public static int ic_arrow_down = 2131165323;

    public static int ic_arrow_left_right = 2131165324;

    public static int ic_arrow_up_thin_circle_outline = 2131165325;

    public static int ic_article = 2131165326;

    public static int ic_auto_fix = 2131165327;

    public static int ic_backup = 2131165328;

    public static int ic_border = 2131165329;

    public static int ic_bug_outline = 2131165330;

    public static int ic_check = 2131165331;

    public static int ic_chevron_left = 2131165332;

    public static int ic_chevron_right = 2131165333;

    public static int ic_circle = 2131165334;

    public static int ic_code_braces = 2131165337;

    public static int ic_code_tags = 2131165338;

    public static int ic_cog = 2131165339;

    public static int ic_comment_processing_outline = 2131165340;

    public static int ic_content_copy = 2131165341;

    public static int ic_content_save = 2131165342;

    public static int ic_credit_card_outline = 2131165343;

    public static int ic_diary = 2131165344;

    public static int ic_diarytodo_logo = 2131165345;

    public static int ic_emoticon_happy_outline = 2131165346;

    public static int ic_exit = 2131165347;

    public static int ic_file_outline = 2131165348;

    public static int ic_file_swap_outline = 2131165349;

    public static int ic_fingerprint = 2131165350;

    public static int ic_fingerprint_off = 2131165351;

    public static int ic_fire = 2131165352;

    public static int ic_folder = 2131165353;

    public static int ic_folder_clock = 2131165354;

    public static int ic_folder_home_outline = 2131165355;

    public static int ic_folder_outline = 2131165356;

    public static int ic_folder_upload_outline = 2131165357;

    public static int ic_format_bold = 2131165358;

    public static int ic_format_color_highlight = 2131165359;

    public static int ic_format_header_1 = 2131165360;

    public static int ic_format_header_2 = 2131165361;

    public static int ic_format_header_3 = 2131165362;

    public static int ic_format_header_4 = 2131165363;

    public static int ic_format_header_5 = 2131165364;

    public static int ic_format_header_6 = 2131165365;

    public static int ic_format_italic = 2131165366;

    public static int ic_format_list_bulleted = 2131165367;

    public static int ic_format_list_bulleted_type = 2131165368;

    public static int ic_format_list_numbered = 2131165369;

    public static int ic_format_quote_open = 2131165370;

    public static int ic_format_size = 2131165371;

    public static int ic_format_strikethrough = 2131165372;

    public static int ic_format_underline = 2131165373;

    public static int ic_format_vertical_align_bottom = 2131165374;

    public static int ic_github = 2131165375;

    public static int ic_heart_outline = 2131165376;

    public static int ic_history = 2131165377;

    public static int ic_home_city_outline = 2131165378;

    public static int ic_image_filter_center_focus_weak = 2131165379;

    public static int ic_image_outline = 2131165380;

    public static int ic_information_outline = 2131165381;

    public static int ic_key = 2131165382;

    public static int ic_language_markdown_outline = 2131165384;

    public static int ic_launcher_foreground = 2131165385;

    public static int ic_license = 2131165386;

    public static int ic_lightbulb_outline = 2131165387;

    public static int ic_link = 2131165388;

    public static int ic_list_status = 2131165389;

    public static int ic_lock_open_variant_outline = 2131165390;

    public static int ic_lock_outline = 2131165391;

    public static int ic_menu_overflow = 2131165395;

    public static int ic_microsoft_bing = 2131165396;

    public static int ic_minus = 2131165397;

    public static int ic_pencil = 2131165402;

    public static int ic_plus = 2131165403;

    public static int ic_recycle_variant = 2131165404;

    public static int ic_redo = 2131165405;

    public static int ic_square_root = 2131165407;

    public static int ic_star = 2131165408;

    public static int ic_star_outline = 2131165409;

    public static int ic_sync = 2131165410;

    public static int ic_table = 2131165411;

    public static int ic_task = 2131165412;

    public static int ic_text_to_speech = 2131165413;

    public static int ic_tshirt_crew_outline = 2131165414;

    public static int ic_tshirt_v_outline = 2131165415;

    public static int ic_undo = 2131165416;

    public static int ic_unlock = 2131165417;

    public static int ic_wallet_giftcard = 2131165418;

    public static int ic_weather = 2131165419;

    public static int ic_welcome = 2131165420;

    public static int popup_background = 2131165493;

    public static int recyclerview_fastscroller_bubble = 2131165494;

    public static int recyclerview_fastscroller_handle = 2131165495;

    public static int svg_add_file = 2131165496;

    public static int svg_complete = 2131165497;

    public static int svg_mid_autumn = 2131165498;

    public static int svg_new_year = 2131165499;

    public static int svg_night = 2131165500;

    public static int svg_no_data = 2131165501;

    public static int svg_update = 2131165502;

    public static int svg_welcome = 2131165503;

    public static int welcome = 2131165507;
  }

  public static final class id {
    private id() {}

    public static int FirstFragment = 2131230725;

    public static int SecondFragment = 2131230733;

    public static int action_FirstFragment_to_SecondFragment = 2131230773;

    public static int action_SecondFragment_to_FirstFragment = 2131230774;

    public static int appBarLayout = 2131230805;

    public static int button = 2131230824;

    public static int button_first = 2131230826;

    public static int button_second = 2131230827;

    public static int collapsingToolbarLayout = 2131230850;

    public static int crashText = 2131230863;

    public static int fab = 2131230912;

    public static int fastscroller_bubble = 2131230914;

    public static int fastscroller_handle = 2131230915;

    public static int imageFrame = 2131230952;

    public static int img = 2131230953;

    public static int itemLayout = 2131230961;

    public static int mainImageView = 2131230978;

    public static int mainLay = 2131230979;

    public static int mainLogo = 2131230980;

    public static int mainRecycler = 2131230981;

    public static int menu_main_about = 2131231007;

    public static int menu_main_exit = 2131231008;

    public static int menu_main_new = 2131231009;

    public static int menu_main_settings = 2131231010;

    public static int menu_main_sync = 2131231011;

    public static int nav_graph = 2131231047;

    public static int nav_host_fragment_content_main = 2131231049;

    public static int recycler = 2131231108;

    public static int subImageView = 2131231178;

    public static int text = 2131231196;

    public static int textview_first = 2131231212;

    public static int textview_second = 2131231213;

    public static int toolbar = 2131231219;

    public static int welcomeImageView = 2131231245;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_main_legacy = 2131427358;

    public static int content_main = 2131427359;

    public static int fragment_first = 2131427376;

    public static int fragment_second = 2131427377;

    public static int item_about_recycler = 2131427378;

    public static int item_main_recycler = 2131427379;

    public static int layout_crash_presenter = 2131427380;

    public static int spacer = 2131427441;

    public static int welcome = 2131427443;

    public static int welcome_icon = 2131427444;

    public static int widget_fastscroller = 2131427445;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int about_copyright = 2131820571;

    public static int app_name = 2131820573;

    public static int first_fragment_label = 2131820591;

    public static int lorem_ipsum = 2131820595;

    public static int menu_main_about = 2131820634;

    public static int menu_main_exit = 2131820635;

    public static int menu_main_new = 2131820636;

    public static int menu_main_settings = 2131820637;

    public static int menu_main_sync = 2131820638;

    public static int next = 2131820703;

    public static int page_about = 2131820704;

    public static int previous = 2131820710;

    public static int second_fragment_label = 2131820715;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Dark_Dialog_Alert = 2131886169;

    public static int Base_Theme_Dialog_Alert = 2131886170;

    public static int Base_Theme_DiaryTodo = 2131886171;

    public static int OverflowButtonStyle = 2131886393;

    public static int ThemeOverlay_ActionBar = 2131886712;

    public static int ThemeOverlay_Dark_ActionBar = 2131886722;

    public static int Theme_DiaryTodo = 2131886637;

    public static int Widget_PopupMenu = 2131887205;

    public static int Widget_PopupMenu_Overflow = 2131887206;

    public static int Widget_TabLayout = 2131887208;

    public static int Widget_TabLayout_Colored = 2131887209;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int dtd_locales_config = 2132017154;
  }
}
