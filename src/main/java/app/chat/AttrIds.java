/*
 * Gives theme attribute ids to the rest of the chat code in two forms: fields named attr_ plus
 * eight hex digits, each set to a fixed decimal literal, and descriptively named fields copied
 * from the generated R.attr class. The class has only static constants and no methods or state, so
 * callers read the fields through the class name. An attribute id names a themeable slot, not a
 * color or drawable. The actual value comes from resolving the id against the current Android
 * theme, for example with Theme.resolveAttribute or obtainStyledAttributes. The literals stay as
 * written, while the descriptive fields take whatever ids the resource build assigns to R.
 */
package app.chat;

// Attribute resource ids, named after their hex values.
public final class AttrIds {
  /**
   * The decimal value is the name's hex read as a number. 0x7f030000 is 2130903040, and adding the
   * entry 0x1e5 (485) gives 2130903525. The top byte 0x7f is the id range Android gives an app's
   * own resources. The next byte, 0x03, is shared by every attr_ field in this class, so only the
   * low 16 bits tell these literals apart.
   */
  public static final int attr_7f0301e5 = 2130903525;

  /**
   * Declarations are not in numeric order. The list interleaves runs such as 0x1e5, 0x22a, 0x295
   * followed by 0x1e6, 0x22b, 0x297, so look a field up by searching for its name rather than by
   * its position.
   */
  public static final int attr_7f03022a = 2130903594;

  public static final int attr_7f030295 = 2130903701;

  public static final int attr_7f0301e6 = 2130903526;

  public static final int attr_7f03022b = 2130903595;

  public static final int attr_7f030297 = 2130903703;

  public static final int attr_7f0301e7 = 2130903527;

  public static final int attr_7f03022d = 2130903597;

  public static final int attr_7f030298 = 2130903704;

  public static final int attr_7f0301e8 = 2130903528;

  public static final int attr_7f030233 = 2130903603;

  public static final int attr_7f030299 = 2130903705;

  public static final int attr_7f0301e9 = 2130903529;

  public static final int attr_7f030234 = 2130903604;

  public static final int attr_7f03029a = 2130903706;

  public static final int attr_7f0301ea = 2130903530;

  public static final int attr_7f030237 = 2130903607;

  public static final int attr_7f03029b = 2130903707;

  public static final int attr_7f0301eb = 2130903531;

  public static final int attr_7f030238 = 2130903608;

  /**
   * Entry numbers are not contiguous: 0x1eb is followed by 0x1ee, and no field exists for 0x1ec or
   * 0x1ed. A literal for a new entry follows the same sum, for example 2130903040 + 0x1ee (494) =
   * 2130903534, as declared here.
   */
  public static final int attr_7f0301ee = 2130903534;

  public static final int attr_7f03023a = 2130903610;

  public static final int attr_7f0301f1 = 2130903537;

  public static final int attr_7f03023c = 2130903612;

  public static final int attr_7f0301f2 = 2130903538;

  public static final int attr_7f03023d = 2130903613;

  public static final int attr_7f0301f3 = 2130903539;

  public static final int attr_7f03023f = 2130903615;

  public static final int attr_7f0301f5 = 2130903541;

  public static final int attr_7f030240 = 2130903616;

  public static final int attr_7f0301f6 = 2130903542;

  public static final int attr_7f030241 = 2130903617;

  public static final int attr_7f0301f9 = 2130903545;

  public static final int attr_7f030242 = 2130903618;

  public static final int attr_7f0301fa = 2130903546;

  public static final int attr_7f030243 = 2130903619;

  public static final int attr_7f0301fb = 2130903547;

  public static final int attr_7f030244 = 2130903620;

  public static final int attr_7f0301fc = 2130903548;

  public static final int attr_7f030245 = 2130903621;

  public static final int attr_7f0301fd = 2130903549;

  public static final int attr_7f030246 = 2130903622;

  public static final int attr_7f0301ff = 2130903551;

  public static final int attr_7f030247 = 2130903623;

  public static final int attr_7f030201 = 2130903553;

  public static final int attr_7f030248 = 2130903624;

  public static final int attr_7f030202 = 2130903554;

  public static final int attr_7f030249 = 2130903625;

  public static final int attr_7f030204 = 2130903556;

  public static final int attr_7f03024a = 2130903626;

  public static final int attr_7f030205 = 2130903557;

  public static final int attr_7f03024b = 2130903627;

  public static final int attr_7f030206 = 2130903558;

  public static final int attr_7f03024c = 2130903628;

  public static final int attr_7f030207 = 2130903559;

  public static final int attr_7f03024e = 2130903630;

  public static final int attr_7f030208 = 2130903560;

  public static final int attr_7f03024f = 2130903631;

  /**
   * 0x098 is the lowest entry among the literals: 2130903040 + 152 = 2130903192. The highest is
   * 0x29b at 2130903707, so each hex-named attribute id here lies between those two values. The
   * low entries 0x098 and 0x09f appear midway through the list, not at its start.
   */
  public static final int attr_7f030098 = 2130903192;

  public static final int attr_7f030209 = 2130903561;

  public static final int attr_7f030251 = 2130903633;

  public static final int attr_7f03009f = 2130903199;

  public static final int attr_7f03020a = 2130903562;

  public static final int attr_7f030253 = 2130903635;

  public static final int attr_7f0301a2 = 2130903458;

  public static final int attr_7f03020b = 2130903563;

  public static final int attr_7f030255 = 2130903637;

  public static final int attr_7f0301a3 = 2130903459;

  public static final int attr_7f03020c = 2130903564;

  public static final int attr_7f030256 = 2130903638;

  public static final int attr_7f0301b2 = 2130903474;

  public static final int attr_7f03020d = 2130903565;

  public static final int attr_7f030258 = 2130903640;

  public static final int attr_7f0301b4 = 2130903476;

  public static final int attr_7f03020e = 2130903566;

  public static final int attr_7f03025b = 2130903643;

  public static final int attr_7f0301b5 = 2130903477;

  public static final int attr_7f03020f = 2130903567;

  public static final int attr_7f03025c = 2130903644;

  public static final int attr_7f0301b6 = 2130903478;

  public static final int attr_7f030210 = 2130903568;

  public static final int attr_7f030263 = 2130903651;

  public static final int attr_7f0301b7 = 2130903479;

  public static final int attr_7f030211 = 2130903569;

  public static final int attr_7f030264 = 2130903652;

  public static final int attr_7f0301b8 = 2130903480;

  public static final int attr_7f030212 = 2130903570;

  public static final int attr_7f030267 = 2130903655;

  public static final int attr_7f0301b9 = 2130903481;

  public static final int attr_7f030213 = 2130903571;

  public static final int attr_7f030268 = 2130903656;

  public static final int attr_7f0301ba = 2130903482;

  public static final int attr_7f030214 = 2130903572;

  public static final int attr_7f03026b = 2130903659;

  public static final int attr_7f0301bb = 2130903483;

  public static final int attr_7f030215 = 2130903573;

  public static final int attr_7f03026d = 2130903661;

  public static final int attr_7f0301bc = 2130903484;

  public static final int attr_7f030216 = 2130903574;

  public static final int attr_7f030273 = 2130903667;

  public static final int attr_7f0301bd = 2130903485;

  public static final int attr_7f03021a = 2130903578;

  public static final int attr_7f030275 = 2130903669;

  public static final int attr_7f0301be = 2130903486;

  public static final int attr_7f03021b = 2130903579;

  public static final int attr_7f030276 = 2130903670;

  public static final int attr_7f0301bf = 2130903487;

  public static final int attr_7f03021e = 2130903582;

  public static final int attr_7f030277 = 2130903671;

  public static final int attr_7f0301c7 = 2130903495;

  public static final int attr_7f030220 = 2130903584;

  public static final int attr_7f030278 = 2130903672;

  public static final int attr_7f0301c8 = 2130903496;

  public static final int attr_7f030221 = 2130903585;

  public static final int attr_7f03027a = 2130903674;

  public static final int attr_7f0301d2 = 2130903506;

  public static final int attr_7f030222 = 2130903586;

  public static final int attr_7f030280 = 2130903680;

  public static final int attr_7f0301d6 = 2130903510;

  public static final int attr_7f030223 = 2130903587;

  public static final int attr_7f030282 = 2130903682;

  public static final int attr_7f0301dc = 2130903516;

  public static final int attr_7f030224 = 2130903588;

  public static final int attr_7f03028c = 2130903692;

  public static final int attr_7f0301dd = 2130903517;

  public static final int attr_7f030225 = 2130903589;

  public static final int attr_7f03028d = 2130903693;

  public static final int attr_7f0301de = 2130903518;

  public static final int attr_7f030226 = 2130903590;

  public static final int attr_7f03028e = 2130903694;

  public static final int attr_7f0301df = 2130903519;

  public static final int attr_7f030227 = 2130903591;

  public static final int attr_7f030293 = 2130903699;

  public static final int attr_7f0301e4 = 2130903524;

  public static final int attr_7f030229 = 2130903593;

  public static final int attr_7f030294 = 2130903700;

  // Semantic names, read from the generated R.
  public static final int ACCENT = R.attr.ACCENT;
  /**
   * From ACCENT onward each field copies an R.attr field instead of holding a literal, so its
   * value follows the resource table R reflects. Nothing in this class ties a descriptive name to
   * any of the hex-named ids above, so neither kind can be swapped for the other by matching
   * names.
   */
  public static final int ACTION_BUTTON_BG = R.attr.ACTION_BUTTON_BG;
  /**
   * Resolving an attribute only yields a value if the active theme or its parents set it;
   * otherwise Theme.resolveAttribute returns false and leaves the TypedValue unfilled. Code that
   * resolves CHIP_BG, CHIP_BG_ALT, CHIP_BG_SELECTED or any other id here therefore needs the theme
   * to define it, or a fallback of its own.
   */
  public static final int CHIP_BG = R.attr.CHIP_BG;
  public static final int CHIP_BG_ALT = R.attr.CHIP_BG_ALT;
  public static final int CHIP_BG_SELECTED = R.attr.CHIP_BG_SELECTED;
  public static final int CHIP_TEXT = R.attr.CHIP_TEXT;
  public static final int CHIP_TEXT_ALT = R.attr.CHIP_TEXT_ALT;
  public static final int CHIP_TEXT_SELECTED = R.attr.CHIP_TEXT_SELECTED;
  public static final int FOOTER_BG_COLOR = R.attr.FOOTER_BG_COLOR;
  public static final int ICON_TINT = R.attr.ICON_TINT;
  /**
   * The upper-case INCOMING_* and SENDER_* fields read their own upper-case attributes. These are
   * distinct from the camel-case receiver* and sender* attributes further down, for example
   * SENDER_BUBBLE_COLOR versus senderBubbleColor. A theme that sets one leaves the other
   * untouched.
   */
  public static final int INCOMING_ACTION_BG = R.attr.INCOMING_ACTION_BG;
  public static final int INCOMING_DIVIDER_COLOR = R.attr.INCOMING_DIVIDER_COLOR;
  public static final int INCOMING_EXTENSION_COLOR = R.attr.INCOMING_EXTENSION_COLOR;
  public static final int INCOMING_ICON_COLOR = R.attr.INCOMING_ICON_COLOR;
  public static final int INCOMING_NAME_COLOR = R.attr.INCOMING_NAME_COLOR;
  public static final int INCOMING_ROOT_COLOR = R.attr.INCOMING_ROOT_COLOR;
  public static final int INCOMING_SIZE_COLOR = R.attr.INCOMING_SIZE_COLOR;
  public static final int SENDER_ACTION_BG = R.attr.SENDER_ACTION_BG;
  public static final int SENDER_BUBBLE_COLOR = R.attr.SENDER_BUBBLE_COLOR;
  public static final int SENDER_DIVIDER_COLOR = R.attr.SENDER_DIVIDER_COLOR;
  public static final int SENDER_EXTENSION_COLOR = R.attr.SENDER_EXTENSION_COLOR;
  public static final int SENDER_ICON_COLOR = R.attr.SENDER_ICON_COLOR;
  public static final int SENDER_NAME_COLOR = R.attr.SENDER_NAME_COLOR;
  public static final int SENDER_SIZE_COLOR = R.attr.SENDER_SIZE_COLOR;
  public static final int SUBMIT_BG = R.attr.SUBMIT_BG;
  public static final int TITLE_COLOR = R.attr.TITLE_COLOR;
  /**
   * The actionCard2 fields are out of alphabetical order, here and at four other places in the
   * list (page, list, body and card backgrounds). Search by the prefix to see the whole group.
   */
  public static final int actionCard2ActionTextColor = R.attr.actionCard2ActionTextColor;
  /**
   * accentColor, accent_color, ACCENT and senderAccentColor are four separate attributes. The
   * spelling is part of each R name, so renaming a field here changes neither the attribute nor
   * the theme entries that set it.
   */
  public static final int accentColor = R.attr.accentColor;
  public static final int accent_color = R.attr.accent_color;
  public static final int actionBarBackground = R.attr.actionBarBackground;
  public static final int actionButtonTextColor = R.attr.actionButtonTextColor;
  public static final int actionListBackgroundColor = R.attr.actionListBackgroundColor;
  public static final int actionTextColor = R.attr.actionTextColor;
  public static final int alertButtonColor = R.attr.alertButtonColor;
  public static final int arrowTint = R.attr.arrowTint;
  public static final int banner_background_color = R.attr.banner_background_color;
  public static final int banner_stroke_color = R.attr.banner_stroke_color;
  public static final int borderColor = R.attr.borderColor;
  public static final int bubbleBackground = R.attr.bubbleBackground;
  public static final int buttonBackground = R.attr.buttonBackground;
  public static final int button_color = R.attr.button_color;
  public static final int cardActionTextColor = R.attr.cardActionTextColor;
  public static final int cardActionsBackgroundColor = R.attr.cardActionsBackgroundColor;
  /**
   * Here the field name and the attribute differ: cardBackgroundColor copies
   * R.attr.chatCardBackgroundColor. Search resources for chatCardBackgroundColor to change what
   * this id resolves to.
   */
  public static final int cardBackgroundColor = R.attr.chatCardBackgroundColor;
  public static final int cardButtonColor = R.attr.cardButtonColor;
  public static final int chat_button_color = R.attr.chat_button_color;
  public static final int chat_icon_color = R.attr.chat_icon_color;
  /**
   * chip_background_color and chip_stroke_color are separate attributes from CHIP_BG and its ALT
   * and SELECTED variants above. Resolving one gives no value for the others.
   */
  public static final int chip_background_color = R.attr.chip_background_color;
  public static final int chip_stroke_color = R.attr.chip_stroke_color;
  public static final int dark_icon_tint = R.attr.dark_icon_tint;
  public static final int dialogBackgroundColor = R.attr.dialogBackgroundColor;
  public static final int dialogButtonColor = R.attr.dialogButtonColor;
  public static final int doneEnabledTextColor = R.attr.doneEnabledTextColor;
  public static final int dropdownArrowColor = R.attr.dropdownArrowColor;
  public static final int dropdownValueBackground = R.attr.dropdownValueBackground;
  public static final int actionCard2PageBackground = R.attr.actionCard2PageBackground;
  public static final int feedbackIconColor = R.attr.feedbackIconColor;
  public static final int footerButtonColor = R.attr.footerButtonColor;
  public static final int formArrowColor = R.attr.formArrowColor;
  public static final int formButtonBackground = R.attr.formButtonBackground;
  public static final int gifIconTint = R.attr.gifIconTint;
  public static final int highlightBackgroundColor = R.attr.highlightBackgroundColor;
  public static final int highlightTextColor = R.attr.highlightTextColor;
  public static final int inputBackground = R.attr.inputBackground;
  public static final int linkIconColor = R.attr.linkIconColor;
  public static final int linkProviderBackgroundColor = R.attr.linkProviderBackgroundColor;
  public static final int linkProviderTextColor = R.attr.linkProviderTextColor;
  public static final int linkTitleTextColor = R.attr.linkTitleTextColor;
  public static final int listBackgroundColor = R.attr.listBackgroundColor;
  public static final int listTextColor = R.attr.listTextColor;
  public static final int message_text_color = R.attr.message_text_color;
  public static final int not_ready_dot_color = R.attr.not_ready_dot_color;
  public static final int on_accent_color = R.attr.on_accent_color;
  public static final int optionBackground = R.attr.optionBackground;
  public static final int optionBorder = R.attr.optionBorder;
  public static final int optionTextColor = R.attr.optionTextColor;
  public static final int option_background_color = R.attr.option_background_color;
  public static final int option_stroke_color = R.attr.option_stroke_color;
  public static final int previewButtonColor = R.attr.previewButtonColor;
  public static final int queueTextColor = R.attr.queueTextColor;
  public static final int actionCard2ListBackground = R.attr.actionCard2ListBackground;
  public static final int rangeSliderColor = R.attr.rangeSliderColor;
  public static final int rangeValueBackgroundColor = R.attr.rangeValueBackgroundColor;
  public static final int ready_dot_color = R.attr.ready_dot_color;
  /**
   * The receiver* attributes match the sender* ones below by suffix: audio action background,
   * audio icon, bubble color, link color, seek bar progress and thumb, action color and card
   * background. Each is still its own attribute, so a theme styles the two sides separately, and
   * senderAccentColor and senderHighlightColor have no receiver counterpart.
   */
  public static final int receiverAudioActionBackground = R.attr.receiverAudioActionBackground;
  public static final int receiverAudioIcon = R.attr.receiverAudioIcon;
  public static final int receiverBubbleColor = R.attr.receiverBubbleColor;
  public static final int receiverLinkColor = R.attr.receiverLinkColor;
  public static final int receiverSeekBarProgress = R.attr.receiverSeekBarProgress;
  public static final int receiverSeekBarThumb = R.attr.receiverSeekBarThumb;
  public static final int receiver_action_color = R.attr.receiver_action_color;
  public static final int receiver_card_background = R.attr.receiver_card_background;
  public static final int recordingIconColor = R.attr.recordingIconColor;
  public static final int secondaryTextColor = R.attr.secondaryTextColor;
  public static final int selectedOptionIconColor = R.attr.selectedOptionIconColor;
  public static final int selectedOptionStrokeColor = R.attr.selectedOptionStrokeColor;
  /**
   * sendIconColor and send_icon_color copy two different R.attr fields despite the near-identical
   * names, so setting one in a theme does not set the other.
   */
  public static final int sendIconColor = R.attr.sendIconColor;
  public static final int send_icon_color = R.attr.send_icon_color;
  public static final int senderAccentColor = R.attr.senderAccentColor;
  public static final int senderAudioActionBackground = R.attr.senderAudioActionBackground;
  public static final int senderAudioIcon = R.attr.senderAudioIcon;
  public static final int senderBubbleColor = R.attr.senderBubbleColor;
  public static final int senderHighlightColor = R.attr.senderHighlightColor;
  public static final int senderLinkColor = R.attr.senderLinkColor;
  public static final int senderSeekBarProgress = R.attr.senderSeekBarProgress;
  public static final int senderSeekBarThumb = R.attr.senderSeekBarThumb;
  public static final int sender_action_color = R.attr.sender_action_color;
  public static final int sender_card_background = R.attr.sender_card_background;
  public static final int size_indicator_background = R.attr.size_indicator_background;
  public static final int size_indicator_text_color = R.attr.size_indicator_text_color;
  public static final int skip_background_color = R.attr.skip_background_color;
  public static final int skip_stroke_color = R.attr.skip_stroke_color;
  public static final int starColor = R.attr.starColor;
  public static final int starSelectedColor = R.attr.starSelectedColor;
  public static final int statusBarColor = R.attr.statusBarColor;
  public static final int tagBackgroundColor = R.attr.tagBackgroundColor;
  public static final int toggle_icon_color = R.attr.toggle_icon_color;
  public static final int toolbarBackground = R.attr.toolbarBackground;
  public static final int toolbarIconColor = R.attr.toolbarIconColor;
  public static final int unreadBadgeColor = R.attr.unreadBadgeColor;
  public static final int actionCard2BodyBackground = R.attr.actionCard2BodyBackground;
  public static final int visitIconTint = R.attr.visitIconTint;
  public static final int visitTextColor = R.attr.visitTextColor;
  public static final int waitingTimeColor = R.attr.waitingTimeColor;
  public static final int actionCard2CardBackground = R.attr.actionCard2CardBackground;
}
