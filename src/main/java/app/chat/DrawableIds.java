/*
 * Gives drawable resource ids in two forms: fields named drawable_ plus eight hex digits, each set
 * to a fixed decimal literal, and descriptively named fields copied from the generated R.drawable
 * class. A drawable id names one image or shape resource directly. Unlike an attribute id from
 * AttrIds, it loads without first being resolved through a theme, for example with
 * ContextCompat.getDrawable. Several descriptive fields copy the same R entry, so they hold equal
 * ints and compare equal with ==. The class has only static constants and is read through its
 * name.
 */
package app.chat;

// Drawable resource ids, named after their hex values.
public final class DrawableIds {
  /**
   * The decimal value is the name's hex read as a number. 0x7f070000 is 2131165184, and adding the
   * entry 0xd6 (214) gives 2131165398. Every drawable_ field here shares the type byte 0x07, while
   * every attr_ literal in AttrIds uses 0x03. The literal ids of the two classes therefore never
   * coincide.
   */
  public static final int drawable_7f0700d6 = 2131165398;

  /**
   * Declarations are not sorted. They interleave four runs such as 0xd6, 0x116, 0x14f, 0x190
   * followed by 0xd7, 0x117, 0x150, 0x191, so find a field by its name.
   */
  public static final int drawable_7f070116 = 2131165462;

  public static final int drawable_7f07014f = 2131165519;

  public static final int drawable_7f070190 = 2131165584;

  public static final int drawable_7f0700d7 = 2131165399;

  public static final int drawable_7f070117 = 2131165463;

  public static final int drawable_7f070150 = 2131165520;

  public static final int drawable_7f070191 = 2131165585;

  public static final int drawable_7f0700d8 = 2131165400;

  public static final int drawable_7f070118 = 2131165464;

  public static final int drawable_7f070151 = 2131165521;

  public static final int drawable_7f070192 = 2131165586;

  public static final int drawable_7f0700d9 = 2131165401;

  public static final int drawable_7f070119 = 2131165465;

  public static final int drawable_7f070152 = 2131165522;

  public static final int drawable_7f070193 = 2131165587;

  public static final int drawable_7f0700db = 2131165403;

  public static final int drawable_7f07011a = 2131165466;

  public static final int drawable_7f070154 = 2131165524;

  public static final int drawable_7f070194 = 2131165588;

  public static final int drawable_7f0700dc = 2131165404;

  public static final int drawable_7f07011b = 2131165467;

  public static final int drawable_7f070155 = 2131165525;

  public static final int drawable_7f070195 = 2131165589;

  public static final int drawable_7f0700dd = 2131165405;

  public static final int drawable_7f07011c = 2131165468;

  public static final int drawable_7f070156 = 2131165526;

  public static final int drawable_7f070197 = 2131165591;

  public static final int drawable_7f0700e2 = 2131165410;

  public static final int drawable_7f07011d = 2131165469;

  public static final int drawable_7f070157 = 2131165527;

  public static final int drawable_7f070198 = 2131165592;

  public static final int drawable_7f0700e3 = 2131165411;

  public static final int drawable_7f07011e = 2131165470;

  public static final int drawable_7f070158 = 2131165528;

  public static final int drawable_7f070199 = 2131165593;

  public static final int drawable_7f0700e4 = 2131165412;

  public static final int drawable_7f070121 = 2131165473;

  public static final int drawable_7f070159 = 2131165529;

  public static final int drawable_7f07019a = 2131165594;

  public static final int drawable_7f0700e5 = 2131165413;

  public static final int drawable_7f070122 = 2131165474;

  public static final int drawable_7f07015a = 2131165530;

  public static final int drawable_7f07019b = 2131165595;

  public static final int drawable_7f0700e6 = 2131165414;

  public static final int drawable_7f070123 = 2131165475;

  public static final int drawable_7f07015b = 2131165531;

  public static final int drawable_7f07019c = 2131165596;

  public static final int drawable_7f0700e7 = 2131165415;

  public static final int drawable_7f070124 = 2131165476;

  public static final int drawable_7f07015c = 2131165532;

  public static final int drawable_7f07019d = 2131165597;

  public static final int drawable_7f0700e8 = 2131165416;

  public static final int drawable_7f070125 = 2131165477;

  public static final int drawable_7f07015d = 2131165533;

  public static final int drawable_7f07019e = 2131165598;

  public static final int drawable_7f0700e9 = 2131165417;

  public static final int drawable_7f070126 = 2131165478;

  public static final int drawable_7f07015e = 2131165534;

  public static final int drawable_7f07019f = 2131165599;

  public static final int drawable_7f0700ea = 2131165418;

  public static final int drawable_7f070127 = 2131165479;

  public static final int drawable_7f07015f = 2131165535;

  public static final int drawable_7f0701a1 = 2131165601;

  public static final int drawable_7f0700ec = 2131165420;

  public static final int drawable_7f070128 = 2131165480;

  public static final int drawable_7f070160 = 2131165536;

  public static final int drawable_7f0701a2 = 2131165602;

  public static final int drawable_7f0700ed = 2131165421;

  public static final int drawable_7f070129 = 2131165481;

  public static final int drawable_7f070161 = 2131165537;

  public static final int drawable_7f0701a3 = 2131165603;

  public static final int drawable_7f0700ee = 2131165422;

  public static final int drawable_7f07012b = 2131165483;

  public static final int drawable_7f070162 = 2131165538;

  public static final int drawable_7f0701a4 = 2131165604;

  public static final int drawable_7f0700f0 = 2131165424;

  public static final int drawable_7f07012c = 2131165484;

  public static final int drawable_7f070163 = 2131165539;

  public static final int drawable_7f0701a5 = 2131165605;

  public static final int drawable_7f0700f1 = 2131165425;

  public static final int drawable_7f07012d = 2131165485;

  public static final int drawable_7f070164 = 2131165540;

  public static final int drawable_7f0701a6 = 2131165606;

  public static final int drawable_7f0700f2 = 2131165426;

  public static final int drawable_7f07012e = 2131165486;

  public static final int drawable_7f070165 = 2131165541;

  public static final int drawable_7f0701a7 = 2131165607;

  public static final int drawable_7f0700f3 = 2131165427;

  public static final int drawable_7f07012f = 2131165487;

  public static final int drawable_7f070166 = 2131165542;

  public static final int drawable_7f0701a8 = 2131165608;

  /**
   * No field exists for entry 0x0f4, so the literals skip numbers. This one is 2131165184 + 0xf5
   * (245) = 2131165429. A missing hex name does not mean the fields around it are shifted.
   */
  public static final int drawable_7f0700f5 = 2131165429;

  public static final int drawable_7f070130 = 2131165488;

  public static final int drawable_7f070167 = 2131165543;

  public static final int drawable_7f0701ab = 2131165611;

  public static final int drawable_7f0700f6 = 2131165430;

  public static final int drawable_7f070131 = 2131165489;

  public static final int drawable_7f070168 = 2131165544;

  public static final int drawable_7f0701ac = 2131165612;

  public static final int drawable_7f0700f7 = 2131165431;

  public static final int drawable_7f070132 = 2131165490;

  public static final int drawable_7f070169 = 2131165545;

  /**
   * 0x08b is the lowest entry among these literals: 2131165184 + 139 = 2131165323. The highest is
   * 0x1ac at 2131165612. The low entries 0x08b, 0x095 and 0x09b appear midway through the list,
   * not at its start.
   */
  public static final int drawable_7f07008b = 2131165323;

  public static final int drawable_7f0700f8 = 2131165432;

  public static final int drawable_7f070133 = 2131165491;

  public static final int drawable_7f07016a = 2131165546;

  public static final int drawable_7f070095 = 2131165333;

  public static final int drawable_7f0700fa = 2131165434;

  public static final int drawable_7f070134 = 2131165492;

  public static final int drawable_7f07016b = 2131165547;

  public static final int drawable_7f07009b = 2131165339;

  public static final int drawable_7f0700fd = 2131165437;

  public static final int drawable_7f070135 = 2131165493;

  public static final int drawable_7f07016d = 2131165549;

  public static final int drawable_7f0700ba = 2131165370;

  public static final int drawable_7f0700fe = 2131165438;

  public static final int drawable_7f070136 = 2131165494;

  public static final int drawable_7f07016e = 2131165550;

  public static final int drawable_7f0700bb = 2131165371;

  public static final int drawable_7f0700ff = 2131165439;

  public static final int drawable_7f070137 = 2131165495;

  public static final int drawable_7f070170 = 2131165552;

  public static final int drawable_7f0700bc = 2131165372;

  public static final int drawable_7f070100 = 2131165440;

  public static final int drawable_7f070138 = 2131165496;

  public static final int drawable_7f070171 = 2131165553;

  public static final int drawable_7f0700bd = 2131165373;

  public static final int drawable_7f070101 = 2131165441;

  public static final int drawable_7f070139 = 2131165497;

  public static final int drawable_7f070172 = 2131165554;

  public static final int drawable_7f0700be = 2131165374;

  public static final int drawable_7f070102 = 2131165442;

  public static final int drawable_7f07013a = 2131165498;

  public static final int drawable_7f070173 = 2131165555;

  public static final int drawable_7f0700bf = 2131165375;

  public static final int drawable_7f070103 = 2131165443;

  public static final int drawable_7f07013b = 2131165499;

  public static final int drawable_7f070174 = 2131165556;

  public static final int drawable_7f0700c0 = 2131165376;

  public static final int drawable_7f070104 = 2131165444;

  public static final int drawable_7f07013c = 2131165500;

  public static final int drawable_7f070176 = 2131165558;

  public static final int drawable_7f0700c3 = 2131165379;

  public static final int drawable_7f070105 = 2131165445;

  public static final int drawable_7f07013d = 2131165501;

  public static final int drawable_7f070177 = 2131165559;

  public static final int drawable_7f0700c5 = 2131165381;

  public static final int drawable_7f070107 = 2131165447;

  public static final int drawable_7f07013e = 2131165502;

  public static final int drawable_7f070179 = 2131165561;

  public static final int drawable_7f0700c6 = 2131165382;

  public static final int drawable_7f070108 = 2131165448;

  public static final int drawable_7f07013f = 2131165503;

  public static final int drawable_7f07017a = 2131165562;

  public static final int drawable_7f0700c7 = 2131165383;

  public static final int drawable_7f070109 = 2131165449;

  public static final int drawable_7f070140 = 2131165504;

  public static final int drawable_7f07017b = 2131165563;

  public static final int drawable_7f0700c8 = 2131165384;

  public static final int drawable_7f07010a = 2131165450;

  public static final int drawable_7f070141 = 2131165505;

  public static final int drawable_7f07017c = 2131165564;

  public static final int drawable_7f0700c9 = 2131165385;

  public static final int drawable_7f07010b = 2131165451;

  public static final int drawable_7f070142 = 2131165506;

  public static final int drawable_7f07017d = 2131165565;

  public static final int drawable_7f0700ca = 2131165386;

  public static final int drawable_7f07010c = 2131165452;

  public static final int drawable_7f070143 = 2131165507;

  public static final int drawable_7f07017f = 2131165567;

  public static final int drawable_7f0700cb = 2131165387;

  public static final int drawable_7f07010d = 2131165453;

  public static final int drawable_7f070144 = 2131165508;

  public static final int drawable_7f070182 = 2131165570;

  public static final int drawable_7f0700ce = 2131165390;

  public static final int drawable_7f07010e = 2131165454;

  public static final int drawable_7f070145 = 2131165509;

  public static final int drawable_7f070183 = 2131165571;

  public static final int drawable_7f0700cf = 2131165391;

  public static final int drawable_7f07010f = 2131165455;

  public static final int drawable_7f070147 = 2131165511;

  public static final int drawable_7f070184 = 2131165572;

  public static final int drawable_7f0700d0 = 2131165392;

  public static final int drawable_7f070110 = 2131165456;

  public static final int drawable_7f070148 = 2131165512;

  public static final int drawable_7f070185 = 2131165573;

  public static final int drawable_7f0700d1 = 2131165393;

  public static final int drawable_7f070111 = 2131165457;

  public static final int drawable_7f070149 = 2131165513;

  public static final int drawable_7f070187 = 2131165575;

  public static final int drawable_7f0700d2 = 2131165394;

  public static final int drawable_7f070112 = 2131165458;

  public static final int drawable_7f07014a = 2131165514;

  public static final int drawable_7f070188 = 2131165576;

  public static final int drawable_7f0700d3 = 2131165395;

  public static final int drawable_7f070113 = 2131165459;

  public static final int drawable_7f07014c = 2131165516;

  public static final int drawable_7f07018b = 2131165579;

  public static final int drawable_7f0700d4 = 2131165396;

  public static final int drawable_7f070114 = 2131165460;

  public static final int drawable_7f07014d = 2131165517;

  public static final int drawable_7f07018c = 2131165580;

  public static final int drawable_7f0700d5 = 2131165397;

  public static final int drawable_7f070115 = 2131165461;

  public static final int drawable_7f07014e = 2131165518;

  public static final int drawable_7f07018f = 2131165583;

  // Semantic names, read from the generated R.
  public static final int AVATAR_DARK = R.drawable.avatar_dark;
  /**
   * AVATAR_LIGHT, avatarLight and avatar_light all copy R.drawable.avatar_light. AVATAR_DARK,
   * avatarDark and avatar_dark all copy R.drawable.avatar_dark. Replacing either resource changes
   * every alias of it at once, and aliases compare equal to one another.
   */
  public static final int AVATAR_LIGHT = R.drawable.avatar_light;
  /**
   * Several resources have three aliases. DOWNLOAD_ICON, downloadIcon and ic_download share
   * ic_download. FILE_ICON, fileIcon and icFilePlaceholder share ic_file. PLAY_ICON, ic_play and
   * playIcon share ic_play, and RETRY_ICON, ic_retry and retryIcon share ic_retry. Code may test a
   * drawable id against any one alias and match the others.
   */
  public static final int DOWNLOAD_ICON = R.drawable.ic_download;
  public static final int FILE_ICON = R.drawable.ic_file;
  public static final int OPEN_ICON = R.drawable.ic_open;
  public static final int PLAY_ICON = R.drawable.ic_play;
  public static final int PROGRESS_ICON = R.drawable.ic_progress;
  public static final int RATING_1_ICON = R.drawable.ic_rating_1;
  public static final int RATING_2_ICON = R.drawable.ic_rating_2;
  public static final int RATING_3_ICON = R.drawable.ic_rating_3;
  public static final int RETRY_ICON = R.drawable.ic_retry;
  /**
   * Most field names drop the resource's ic_ prefix or reword it: audioIcon reads ic_audio,
   * imageIcon ic_image, starIcon ic_star. Search the drawable folder by the R name, not by the
   * field name.
   */
  public static final int audioIcon = R.drawable.ic_audio;
  public static final int avatarDark = R.drawable.avatar_dark;
  public static final int avatarLight = R.drawable.avatar_light;
  public static final int avatar_dark = R.drawable.avatar_dark;
  public static final int avatar_light = R.drawable.avatar_light;
  public static final int badgeCountIcon = R.drawable.ic_badge_count;
  /**
   * botAvatar and bot_avatar are the same resource. system_avatar_dark and system_avatar_light
   * further down are separate resources from bot_avatar and from avatar_dark and avatar_light.
   */
  public static final int botAvatar = R.drawable.bot_avatar;
  public static final int bot_avatar = R.drawable.bot_avatar;
  /**
   * cancelIcon and ic_cancel share one resource, as do gifIcon and ic_gif, and ic_video and
   * videoIcon.
   */
  public static final int cancelIcon = R.drawable.ic_cancel;
  public static final int categoryIconDark = R.drawable.ic_category_dark;
  public static final int categoryIconLight = R.drawable.ic_category_light;
  public static final int downloadIcon = R.drawable.ic_download;
  public static final int fileIcon = R.drawable.ic_file;
  public static final int gifIcon = R.drawable.ic_gif;
  /**
   * homeIndicator and its dark-theme and light-theme variants are three separate resources.
   * Nothing in this class chooses between them, so callers pick the one that fits the active
   * theme.
   */
  public static final int homeIndicator = R.drawable.ic_home_indicator;
  public static final int homeIndicatorDarkTheme = R.drawable.ic_home_indicator_dark;
  public static final int homeIndicatorLightTheme = R.drawable.ic_home_indicator_light;
  public static final int icAttachFile = R.drawable.ic_attach_file;
  public static final int icCamera = R.drawable.ic_camera;
  public static final int icCloseChat = R.drawable.ic_close_chat;
  /**
   * Despite its name, icFilePlaceholder copies R.drawable.ic_file, the same resource as fileIcon
   * and FILE_ICON.
   */
  public static final int icFilePlaceholder = R.drawable.ic_file;
  public static final int icMic = R.drawable.ic_mic;
  public static final int icSend = R.drawable.ic_send;
  public static final int ic_article = R.drawable.ic_article;
  public static final int ic_attachment = R.drawable.ic_attachment;
  public static final int ic_cancel = R.drawable.ic_cancel;
  public static final int ic_download = R.drawable.ic_download;
  public static final int ic_gif = R.drawable.ic_gif;
  public static final int ic_play = R.drawable.ic_play;
  public static final int ic_retry = R.drawable.ic_retry;
  public static final int ic_uploading = R.drawable.ic_uploading;
  public static final int ic_video = R.drawable.ic_video;
  public static final int imageIcon = R.drawable.ic_image;
  public static final int linkIcon = R.drawable.ic_link;
  public static final int listItemBackground = R.drawable.list_item_background;
  /**
   * password_hide_icon and password_show_icon read two distinct resources, ic_password_hide and
   * ic_password_show.
   */
  public static final int password_hide_icon = R.drawable.ic_password_hide;
  public static final int password_show_icon = R.drawable.ic_password_show;
  public static final int pauseIcon = R.drawable.ic_pause;
  public static final int playIcon = R.drawable.ic_play;
  /**
   * receiverBubble and senderBubble are drawable resources, separate from the receiverBubbleColor
   * and senderBubbleColor attributes in AttrIds. These drawable ids load directly, whereas those
   * attribute ids give a color only after theme resolution.
   */
  public static final int receiverBubble = R.drawable.receiver_bubble;
  public static final int retryIcon = R.drawable.ic_retry;
  public static final int rippleBackground = R.drawable.ripple_background;
  public static final int roundedBackground = R.drawable.rounded_background;
  public static final int senderBubble = R.drawable.sender_bubble;
  public static final int sliderThumb = R.drawable.slider_thumb;
  public static final int starIcon = R.drawable.ic_star;
  public static final int system_avatar_dark = R.drawable.system_avatar_dark;
  public static final int system_avatar_light = R.drawable.system_avatar_light;
  /**
   * thumbsDown and thumbsUp read ic_thumbs_down and ic_thumbs_up, two separate resources.
   */
  public static final int thumbsDown = R.drawable.ic_thumbs_down;
  public static final int thumbsUp = R.drawable.ic_thumbs_up;
  public static final int videoIcon = R.drawable.ic_video;
}
