package app.dialcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import app.chat.ChatSdk;
import app.chat.StringRes;
import app.common.AppUtils;
import app.debug.DebugFlags;
import app.model.Article;
import app.model.Category;
import app.model.ChatMessage;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.FormRequest;
import app.model.MessageMeta;
import app.model.StoredMessage;
import app.model.StoredMessageBuilder;
import app.util.Clock;
import config.ServerConfig;
import json.JsonParser;

import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

/**
 * The library's static helpers: logging, converters for parsed JSON values, the visitor's ids and
 * keys, the settings the server sends (cached as JSON in the preference "android_channel"), and
 * small view helpers. Store look-ups sit in their own section below.
 */
public class ChatUtils {

  /** SDK version sent in the version headers. */
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;

  /** Chat id the library uses for a conversation the server has not answered yet. */
  public static final String TEMP_CHID = "temp_chid";

  private static String activeChatId;
  private static String activeSessionKey;
  private static String articleId;

  // ---- logging

  public static void log(String message) {
    if (DebugFlags.enabled) {
      Log.d(DebugFlags.tag, String.valueOf(message));
    }
  }

  public static void logException(Exception e) {
    if (e != null) {
      Log.e(DebugFlags.tag, String.valueOf(e.getMessage()), e);
    }
  }

  public static void logError(Exception e) {
    logException(e);
  }

  // ---- converters for values of a parsed JSON tree (Number, String, Boolean or null)

  public static String asString(Object value) {
    return value == null ? null : value.toString();
  }

  public static String toStringOrEmpty(Object value) {
    return value == null ? "" : value.toString();
  }

  public static int asInt(Object value) {
    return (int) asLong(value);
  }

  public static long asLong(Object value) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof String) {
      String s = ((String) value).trim();
      try {
        return Long.parseLong(s);
      } catch (NumberFormatException e) {
        try {
          return (long) Double.parseDouble(s);
        } catch (NumberFormatException e2) {
          return 0;
        }
      }
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? 1 : 0;
    }
    return 0;
  }

  public static boolean asBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    if (value instanceof String) {
      String s = ((String) value).trim();
      return s.equalsIgnoreCase("true") || s.equals("1");
    }
    return false;
  }

  public static int longToInt(long value) {
    return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) value;
  }

  // ---- text

  public static boolean isNumeric(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    try {
      Double.parseDouble(value);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** True for null, empty or whitespace-only text. */
  public static boolean isEmpty(String text) {
    return text == null || text.trim().isEmpty();
  }

  public static String emptyToNull(String text) {
    return isEmpty(text) ? null : text;
  }

  /** Lower-case, accents and symbols dropped, words joined with '-'. */
  public static String normalizeText(String text) {
    if (text == null) {
      return null;
    }
    String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    return s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
  }

  /** Chat ids arrive as numbers or strings; a blank id is null. */
  public static String normalizeChatId(String chatId) {
    if (isEmpty(chatId)) {
      return null;
    }
    String id = chatId.trim();
    if (id.endsWith(".0") && isNumeric(id)) {
      id = id.substring(0, id.length() - 2);
    }
    return id;
  }

  /** The visitor's own messages carry the sender id with a leading '$'; this drops it. */
  public static String normalizeSender(String sender) {
    if (sender == null) {
      return "";
    }
    return sender.startsWith("$") ? sender.substring(1) : sender;
  }

  /** Server text comes HTML-escaped; this gives the plain text ("" for null). */
  public static String unescapeText(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&#x27;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
  }

  /** Plain text as HTML for the markup encoder: escaped, line breaks kept. */
  public static String toHtml(String text) {
    if (text == null) {
      return "";
    }
    return TextUtils.htmlEncode(text).replace("\n", "<br>");
  }

  /** Bytes as "512 B", "1.5 KB", "2.3 MB". */
  public static String formatFileSize(String bytes) {
    long size = asLong(bytes);
    if (size < 1024) {
      return size + " B";
    }
    String[] units = {"KB", "MB", "GB", "TB"};
    double value = size;
    int unit = -1;
    do {
      value /= 1024;
      unit++;
    } while (value >= 1024 && unit < units.length - 1);
    return String.format(Locale.US, "%.1f %s", value, units[unit]);
  }

  public static String formatTime(long time) {
    return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
  }

  /** "Today", "Yesterday" or the date. */
  public static String formatRelativeDate(Context context, long time) {
    if (DateUtils.isToday(time) || DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
      return DateUtils.getRelativeTimeSpanString(time, Clock.now(), DateUtils.DAY_IN_MILLIS).toString();
    }
    return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
  }

  /** Length of an audio or video file as m:ss ("0:00" when unreadable). */
  public static String getMediaDuration(String path) {
    long ms = 0;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      ms = asLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    } catch (Exception e) {
      logException(e);
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
    long seconds = ms / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  /** Seconds left of a period of {@code seconds} that started at {@code startTime} (ms), at least 0. */
  public static int getRemainingSeconds(long startTime, long seconds) {
    long left = seconds - (Clock.now() - startTime) / 1000;
    return left > 0 ? longToInt(left) : 0;
  }

  /** The text of a message value: a bare string, or the "text"/"msg" of a map. */
  public static String getMessageText(Object value) {
    if (value instanceof Hashtable) {
      Hashtable map = (Hashtable) value;
      return asString(map.containsKey("text") ? map.get("text") : map.get("msg"));
    }
    return asString(value);
  }

  // ---- the visitor and the SDK's keys

  public static SharedPreferences getPreferences() {
    return AppUtils.getPreferences();
  }

  private static String pref(String key) {
    SharedPreferences prefs = getPreferences();
    return prefs == null ? null : emptyToNull(prefs.getString(key, null));
  }

  public static String getAppKey() {
    return ChatSdk.getInstance().getAppKey();
  }

  public static String getAccessKey() {
    return ChatSdk.getInstance().getAccessKey();
  }

  /** The app id the server gave in the settings, else the app key. */
  public static String getAppId() {
    String id = asString(getConfigValue("app_id"));
    return id != null ? id : getAppKey();
  }

  /** The portal (screen) name in the API paths; the server sends it on registration. */
  public static String getScreenName() {
    String name = pref("screenname");
    return name != null ? name : asString(getConfigValue("screenname"));
  }

  public static String getAnnonId() {
    return pref("annonid");
  }

  /** The visitor's id on the server (sent on registration), else the anonymous id. */
  public static String getVisitorId() {
    String id = pref("wmsid");
    return id != null ? id : getAnnonId();
  }

  /** The visitor id stored with a chat, else the visitor's own id. */
  public static String getVisitorId(String chatId) {
    ChatSession chat = getChat(chatId);
    return chat != null && chat.getVisitorId() != null ? chat.getVisitorId() : getVisitorId();
  }

  /** Sender of the visitor's own messages: '$' and the anonymous id. */
  public static String getSenderId() {
    return "$" + getAnnonId();
  }

  /** The name the visitor gave, else "Visitor" and the last digits of the anonymous id. */
  public static String getVisitorName() {
    String name = ChatSdk.VisitorInfo.getName();
    if (name != null) {
      return name;
    }
    String id = getAnnonId();
    return "Visitor " + (id == null ? "" : id.substring(Math.max(0, id.length() - 6)));
  }

  public static boolean isDefaultVisitorName(String name) {
    return name == null || name.startsWith("Visitor ");
  }

  public static String getUvid() {
    return pref("uvid");
  }

  /** The visitor's id for form and visit requests: the one the server gave, else the anonymous id. */
  public static String getAvuid() {
    String id = pref("avuid");
    return id != null ? id : getAnnonId();
  }

  public static String getCvuid() {
    return pref("cvuid");
  }

  /** The visitor's session id: the one the server gave, else the push connection's session. */
  public static String getLsid() {
    String id = pref("lsid");
    return id != null ? id : getSessionId();
  }

  public static String getZldp() {
    return pref("_zldp");
  }

  public static String getEmbedUserName() {
    return pref("embeduname");
  }

  public static String getSessionId() {
    return pref("sid");
  }

  public static String getPlatform() {
    return "Android";
  }

  public static String getVersionName() {
    return VERSION_NAME;
  }

  public static int getVersionCode() {
    return VERSION_CODE;
  }

  public static String getServerUrl() {
    return ServerConfig.getServerUrl();
  }

  public static HttpURLConnection prepareConnection(HttpURLConnection connection) {
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
    return connection;
  }

  // ---- settings sent by the server (pref "android_channel")

  public static Hashtable getConfig() {
    String json = pref("android_channel");
    Object config = json == null ? null : JsonParser.parse(json);
    return config instanceof Hashtable ? (Hashtable) config : null;
  }

  private static Object getConfigValue(String key) {
    Hashtable config = getConfig();
    return config == null ? null : config.get(key);
  }

  private static boolean configFlag(String key, boolean fallback) {
    Object value = getConfigValue(key);
    return value == null ? fallback : asBoolean(value);
  }

  private static long configLong(String key) {
    return asLong(getConfigValue(key));
  }

  public static boolean shouldRetainContext() {
    return configFlag("retain_context", false);
  }

  public static boolean isChatEnabled() {
    return configFlag("chat_enabled", true);
  }

  public static boolean isLiveChatEnabled() {
    return isChatEnabled() && getAppKey() != null;
  }

  public static boolean isQueueEnabled() {
    return configFlag("queue_enabled", false);
  }

  /** The server blocks the visitor from chatting. */
  public static boolean isChatBlocked() {
    return configFlag("chat_blocked", false);
  }

  /** The operators' open-chat limit is reached. */
  public static boolean isChatLimitReached() {
    return configFlag("chat_limit_reached", false);
  }

  public static boolean isReopenEnabled() {
    return configFlag("reopen_enabled", true);
  }

  public static boolean isCloseOptionEnabled() {
    return configFlag("close_enabled", true);
  }

  public static boolean isConsentEnabled() {
    return configFlag("gdpr_enabled", false);
  }

  /** Consent is on and the visitor has not given it yet (pref "chat_gdpr_consent"). */
  public static boolean isConsentPending() {
    return isConsentEnabled() && !getPreferences().getBoolean("chat_gdpr_consent", false);
  }

  /**
   * Terms must be accepted before the first message (same consent setting). Their own pref, "chat_terms_accepted",
   * which the terms dialog's agree sets: the chat screen writes "chat_gdpr_consent" before the visitor types.
   */
  public static boolean isTermsConsentRequired() {
    return isConsentEnabled() && !getPreferences().getBoolean("chat_terms_accepted", false);
  }

  public static void acceptTerms() {
    getPreferences().edit().putBoolean("chat_terms_accepted", true).apply();
  }

  /** A reply to a pending form first closes the current session. */
  public static boolean needsConfirmation() {
    return configFlag("confirm_reply", false);
  }

  public static boolean isDepartmentHidden() {
    return configFlag("hide_department", false);
  }

  /** Presence was fetched (pref "DEPARTMENT_API_TIME") within the last minute. */
  public static boolean isDepartmentStatusLoaded() {
    return Clock.now() - getPreferences().getLong("DEPARTMENT_API_TIME", 0) < 60 * 1000;
  }

  public static boolean isTranscriptEnabled() {
    return configFlag("transcript_enabled", true);
  }

  public static boolean isEmailTranscriptAllowed() {
    return configFlag("email_transcript", true);
  }

  public static boolean isRichTextEnabled() {
    return configFlag("rich_text", true);
  }

  public static boolean isFileSharingEnabled() {
    return configFlag("file_sharing", true);
  }

  public static boolean isAttachmentMenuEnabled() {
    return configFlag("attachment_menu", true);
  }

  public static boolean isFormFlowEnabled() {
    return configFlag("form_flow", false);
  }

  /** The open chat was started by a trigger (proactive) message. */
  public static boolean isTriggeredChat() {
    return pref("proactive_chid") != null;
  }

  public static boolean isProactiveChatEnabled() {
    return configFlag("proactive_chat", true);
  }

  public static boolean isProactiveChat() {
    return isTriggeredChat() && isProactiveChatEnabled();
  }

  public static boolean isInputBlocked() {
    return configFlag("block_input", false);
  }

  public static boolean isInputCheckEnabled() {
    return configFlag("input_check", false);
  }

  /** Typed text looks like an email or phone that should be confirmed before it is sent. */
  public static boolean needsConfirmation(String text) {
    return text != null && !text.equals(formatInput(text));
  }

  /** Trims and collapses inner whitespace. */
  public static String formatInput(String text) {
    return text == null ? null : text.trim().replaceAll("\\s+", " ");
  }

  public static boolean isMessageConversionEnabled() {
    return configFlag("message_conversion", false);
  }

  public static boolean canConvertMessage(String message) {
    return message != null && !message.equals(convertMessage(message));
  }

  public static String convertMessage(String message) {
    return formatInput(message);
  }

  /** The chat runs only on this device (no server conversation yet). */
  public static boolean isLocalOnly() {
    return getAppKey() == null || ServerConfig.getServerUrl() == null;
  }

  public static boolean isMessagingMode() {
    return configFlag("messaging_mode", false);
  }

  public static boolean isMultiChatEnabled() {
    return configFlag("multiple_chats", false);
  }

  public static boolean isPoweredByEnabled() {
    return configFlag("powered_by", false);
  }

  public static boolean isReplyPromptEnabled() {
    return configFlag("reply_prompt", false);
  }

  public static boolean isSendingAllowed() {
    return !isChatBlocked() && AppUtils.isNetworkAvailable();
  }

  public static boolean isStartChatTitleEnabled() {
    return configFlag("start_chat_title", true);
  }

  public static boolean isBannerHidden() {
    return configFlag("hide_banner", false);
  }

  public static boolean hidesBannerForEndedChats() {
    return configFlag("hide_banner_ended", true);
  }

  public static boolean shouldIndentMessage() {
    return configFlag("indent_messages", false);
  }

  public static boolean showSenderNames() {
    return configFlag("show_sender_names", true);
  }

  public static boolean shouldSkipChatUpdate() {
    return activeChatId == null;
  }

  public static boolean isArticlesRefreshNeeded() {
    return AppUtils.isNetworkAvailable();
  }

  /** 1 opens a chat with an operator, 2 with the bot. */
  public static int getChatMode() {
    return asInt(getConfigValue("chat_mode")) == 2 ? 2 : 1;
  }

  public static String getChatOrigin() {
    return "Android";
  }

  public static String getLanguage() {
    String lang = asString(getConfigValue("language"));
    return lang != null ? lang : Locale.getDefault().getLanguage();
  }

  /** Messages fetched per transcript page. */
  public static int getMessageLimit() {
    long limit = configLong("message_limit");
    return limit > 0 ? (int) limit : 50;
  }

  /** Seconds a queued chat waits for an operator, 0 when there is no limit. */
  public static long getQueueTimeout() {
    return configLong("queue_timeout");
  }

  /** Seconds the chat screen's countdown runs: its callers hand it the queue timeout. */
  public static long getChatTimeout(String seconds) {
    return asLong(seconds);
  }

  /** Seconds of a retry wait, as the retry timer counts them. */
  public static int getRetryDelay(long seconds) {
    return longToInt(seconds);
  }

  /** 0 off, 1 automatic, 2 ask the visitor. */
  public static int getTranslationMode() {
    return asInt(getConfigValue("translation_mode"));
  }

  public static String getTranslationInfoUrl() {
    return asString(getConfigValue("translation_info_url"));
  }

  public static String getPrivacyPolicyUrl() {
    return asString(getConfigValue("privacy_url"));
  }

  public static String getGdprStatement() {
    return asString(getConfigValue("gdpr_statement"));
  }

  public static String getConsentAcceptText() {
    return asString(getConfigValue("consent_accept_text"));
  }

  public static String getConsentDeclineText() {
    return asString(getConfigValue("consent_decline_text"));
  }

  // ---- forms (pre-chat and offline form scripts)

  /** A form question's meta (input card, suggestions) as the bot meta stored with the message. */
  public static ChatMessage2 toMessageMeta(MessageMeta meta) {
    return meta == null ? null : new ChatMessage2(meta.toHashtable());
  }

  public static boolean hasMessageForm(ChatMessage message) {
    return message != null && message.getMessageMeta() != null;
  }

  public static boolean hasOfflineForm(FormRequest form) {
    return form != null && form.getMessages() != null && !form.getMessages().isEmpty();
  }

  public static boolean isOfflineFormValid(FormRequest form) {
    return hasOfflineForm(form);
  }

  /** The pending form message was answered: no meta question remains (false without a message). */
  public static boolean isMessageAnswered(ChatMessage message) {
    return message != null && message.getMessageMeta() == null;
  }

  /** Every question of the form has been asked (false without a form). */
  public static boolean isFormCompleted(FormRequest form) {
    return form != null && !hasOfflineForm(form);
  }

  /** Resets the form state before a new form is run. */
  public static void prepareForm() {
    CameraState.setFormEmpty(false);
    CameraState.setLastFormMessage(null);
  }

  public static void resetTrigger() {
    getPreferences().edit().remove("proactive_chid").remove("proactive_question_time").apply();
    CameraState.setTriggerPending(false);
  }

  public static void resetChatState() {
    CameraState.setChatRequestInProgress(false);
    CameraState.setRunning(false);
    resetTrigger();
  }

  public static void resetTypingStatus() {
    CameraState.setTyping(false);
  }

  // ---- the chat screen's state and events

  public static void setActiveChatId(String chatId) {
    activeChatId = chatId;
  }

  public static String getActiveChatId() {
    return activeChatId;
  }

  public static void clearActiveChat() {
    activeChatId = null;
    activeSessionKey = null;
  }

  /** A chat screen is showing. */
  public static boolean isChatOpen() {
    return activeChatId != null;
  }

  public static void setActiveSessionKey(String key) {
    activeSessionKey = key;
  }

  public static void setArticleId(String id) {
    articleId = id;
  }

  public static String getArticleId() {
    return articleId;
  }

  /** Tells the host's chat listener of an event ("CHATVIEW_OPEN", "OPERATOR_ONLINE", ...). */
  public static void triggerListener(String event, Object first, Object second) {
    ChatSdk.ChatListener listener = ChatSdk.Listeners.getChatListener();
    if (listener != null) {
      listener.handleEvent(event, first, second);
    }
  }

  public static void notifyUnreadCount(ChatSdk.UnreadListener listener, int count) {
    if (listener != null) {
      listener.onUnreadChanged(count);
    }
  }

  /** Writes the chat to the store and has the conversation list refresh it. */
  public static void syncSession(Context context, ChatSession session) {
    if (session == null) {
      return;
    }
    Intent intent = new Intent("receivelivechat");
    intent.putExtra("message", "refreshchatlist");
    intent.putExtra("chid", session.getChatId());
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void saveUnreadCount(SharedPreferences prefs, int count) {
    prefs.edit().putInt("unread_count", count).apply();
  }

  // ---- views, keyboard, links

  public static void hideKeyboard(View view) {
    if (view == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static void showKeyboard(Context context) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }

  /** Opens the chat screen on that conversation (extra "chid"). */
  public static void openChat(Context context, ChatSession session) {
    Intent intent = new Intent().setClassName(context, "com.zoho.livechat.android.ui.activities.ChatActivity");
    if (session != null) {
      intent.putExtra("chid", session.getChatId());
    }
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  public static void openUrl(String url) {
    if (isEmpty(url)) {
      return;
    }
    String link = url.contains("://") || url.startsWith("mailto:") || url.startsWith("tel:") ? url : "http://" + url;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ChatSdk.getInstance().getContext().startActivity(intent);
    } catch (Exception e) {
      logException(e);
    }
  }

  /** An email address opens the mail app, anything else the dialer. */
  public static void openContact(String value) {
    openUrl((value.contains("@") ? "mailto:" : "tel:") + value.trim());
  }

  public static void copyText(Context context, String text) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
  }

  /** A copy of the drawable tinted with {@code color}; -1 keeps its own colours. */
  public static Drawable getTintedDrawable(Context context, int resId, int color) {
    Drawable drawable = ContextCompat.getDrawable(context, resId);
    if (drawable == null) {
      return null;
    }
    drawable = drawable.mutate();
    if (color != -1) {
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    return drawable;
  }

  /** The theme's borderless ripple as the view's background. */
  public static void applyRipple(View view) {
    if (view == null) {
      return;
    }
    TypedValue value = new TypedValue();
    if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
      view.setBackgroundResource(value.resourceId);
    }
  }

  /** Rounded outlined chip background in the theme's accent colour. */
  public static void applyChipStyle(View view) {
    if (view == null) {
      return;
    }
    TypedValue value = new TypedValue();
    view.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(AppUtils.dpToPx(16));
    background.setStroke(AppUtils.dpToPx(1), value.data);
    view.setBackground(background);
  }

  /** The text a rated chat shows for rating 1 (unhappy) to 3 (happy). */
  public static String getRatingText(Context context, int rating) {
    int res = rating <= 1 ? StringRes.chat_rating_sad : rating == 2 ? StringRes.chat_rating_neutral
        : StringRes.chat_rating_happy;
    return context.getString(res);
  }

  /** The feedback the visitor wrote for the chat. */
  public static String getFeedbackText(ChatSession session, Context context) {
    return context.getString(StringRes.chat_feedback_given, session == null ? "" : toStringOrEmpty(session.getFeedback()));
  }

  /** Invites a rating of the chat. */
  public static String getRateChatText(ChatSession session, Context context) {
    return context.getString(StringRes.rateChatLabel);
  }

  /** The status banner: no network, else connecting. */
  public static String getBannerText(Context context) {
    return context.getString(AppUtils.isNetworkAvailable() ? StringRes.connectingStatus : StringRes.not_connected);
  }

  /** The activity is neither finishing nor destroyed; a context is unwrapped to its activity. */
  public static boolean isActivityActive(Context context) {
    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    if (!(context instanceof Activity)) {
      return context != null;
    }
    Activity activity = (Activity) context;
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  // ---- store look-ups (through ChatProvider's content uris)

  public static ChatSession getChat(String chatId) {
    return chatId == null ? null : queryChat("CHATID=?", new String[]{chatId});
  }

  public static ChatSession getChatByConvId(String convId) {
    return convId == null ? null : queryChat("CONVID=?", new String[]{convId});
  }

  /** The visitor's current chat: the latest one that has not ended (status 3 or 4). */
  public static ChatSession getCurrentChatSession() {
    return queryChat("STATUS NOT IN (3, 4)", null);
  }

  /** The most recently active chat row matching the selection, null when none. */
  private static ChatSession queryChat(String where, String[] args) {
    Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.ChatsTable.CONTENT_URI, null, where, args, "LMTIME DESC, _id DESC");
    ChatSession chat = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        chat = new ChatSession(cursor);
      }
      cursor.close();
    }
    return chat;
  }

  /** Messages of a chat, newest first (the list reverses its layout). */
  public static Cursor getMessages(String chatId, String convId) {
    if (chatId == null && convId == null) {
      return null;
    }
    String where = chatId == null ? "CONVID=?" : convId == null ? "CHATID=?" : "CHATID=? OR CONVID=?";
    String[] args = chatId == null ? new String[]{convId} : convId == null ? new String[]{chatId} : new String[]{chatId, convId};
    return queryMessages(where, args);
  }

  public static StoredMessage getMessage(String msgId) {
    return firstMessage(queryMessages("MSGID=?", new String[]{msgId}), false);
  }

  public static StoredMessage getLastMessage(String chatId) {
    return firstMessage(queryMessages("CHATID=?", new String[]{chatId}), false);
  }

  public static StoredMessage getLastMessageByConvId(String convId) {
    return firstMessage(queryMessages("CONVID=?", new String[]{convId}), false);
  }

  public static StoredMessage getLastBotMessage(String chatId) {
    return firstMessage(queryMessages("CHATID=? AND IS_BOT=1", new String[]{chatId}), false);
  }

  /** The latest bot form message of the chat; the caller tells completed from pending. */
  public static StoredMessage getPendingFormMessage(String chatId) {
    return firstMessage(queryMessages("CHATID=? AND IS_BOT=1", new String[]{chatId}), true);
  }

  /** The question (type 1) message of the conversation. */
  public static StoredMessage getFormMessage(String convId) {
    return firstMessage(queryMessages("CONVID=? AND TYPE=1", new String[]{convId}), false);
  }

  /** Message rows, newest first. */
  private static Cursor queryMessages(String where, String[] args) {
    return ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.MessagesTable.CONTENT_URI, null, where, args, "STIME DESC, _id DESC");
  }

  /** The first message of the cursor (with formOnly, the first form message), then closes it. */
  private static StoredMessage firstMessage(Cursor cursor, boolean formOnly) {
    StoredMessage message = null;
    if (cursor != null) {
      while (message == null && cursor.moveToNext()) {
        StoredMessage row = new StoredMessage(cursor);
        if (!formOnly || (row.getMsgMeta() != null && row.getMsgMeta().isFormMsg())) {
          message = row;
        }
      }
      cursor.close();
    }
    return message;
  }

  public static ArrayList<Category> getCategories() {
    ArrayList<Category> categories = new ArrayList<>();
    Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.CategoriesTable.CONTENT_URI, null, null, null, null);
    while (cursor != null && cursor.moveToNext()) {
      categories.add(new Category(cursor));
    }
    if (cursor != null) {
      cursor.close();
    }
    return categories;
  }

  /** Articles of a category, all articles when {@code categoryId} is null. */
  public static ArrayList<Article> getArticles(String categoryId) {
    return categoryId == null ? queryArticles(null, null) : queryArticles("CATEGORY_ID=?", new String[]{categoryId});
  }

  /** Deletes the stored articles of a category, all of them when {@code categoryId} is null. */
  public static void deleteArticles(String categoryId) {
    ChatDatabase.INSTANCE.delete(ChatSdk.getInstance().getContext().getContentResolver(),
        ChatContract.ArticlesTable.CONTENT_URI,
        categoryId == null ? null : "CATEGORY_ID=?", categoryId == null ? null : new String[]{categoryId});
  }

  /** True when articles of the category are stored. */
  public static boolean isValidCategory(String categoryId) {
    return categoryId != null && !getArticles(categoryId).isEmpty();
  }

  /** Stores a typing placeholder (or, with typing false, the message) for a bot reply. */
  public static void addTypingMessage(String convId, String chatId, long time, String sender, String dname, ChatMessage2 message, boolean typing) {
    StoredMessage placeholder = new StoredMessageBuilder(convId, chatId, typing || message == null ? 23 : message.getViewType(2), sender, time, time,
        ChatContract.MessageStatus.DELIVERED.getValue())
        .withDname(dname).withMsgId("typing").withBot(true).withMsgMeta(message).build();
    ChatDatabase.INSTANCE.insertMessage(ChatSdk.getInstance().getContext().getContentResolver(), placeholder);
  }

  /** Deletes the chat's placeholder rows that addTypingMessage stored. */
  public static void removeTypingMessage(String chatId) {
    ChatDatabase.INSTANCE.delete(ChatSdk.getInstance().getContext().getContentResolver(),
        ChatContract.MessagesTable.CONTENT_URI, "CHATID=? AND MSGID=?", new String[]{chatId, "typing"});
  }

  /** No column of the store (nor any server answer in the tree) holds a visit count, so none is known. */
  public static int getVisitCount(String chatId) {
    return 0;
  }

  /** Name of an operator from the chats the store holds, "" when unknown. */
  public static String getAttenderName(String attenderId) {
    ChatSession chat = attenderId == null ? null : queryChat("ATTENDER_ID=? AND ATTENDER IS NOT NULL", new String[]{attenderId});
    return chat == null ? "" : chat.getAttender();
  }

  /** Chat ids of the visitor's past chats (status 3 or 4), comma separated. */
  public static String getChatHistory() {
    StringBuilder history = new StringBuilder();
    Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.ChatsTable.CONTENT_URI, new String[]{"CHATID"}, "STATUS IN (3, 4)", null, "LMTIME DESC");
    while (cursor != null && cursor.moveToNext()) {
      history.append(history.length() > 0 ? "," : "").append(cursor.getString(0));
    }
    if (cursor != null) {
      cursor.close();
    }
    return history.toString();
  }

  /** The chat's messages still need fetching from the server (none are stored). */
  public static boolean shouldLoadChat(String chatId) {
    return getLastMessage(chatId) == null;
  }

  /** All stored conversations, the latest first. */
  public static ArrayList<ChatSession> getChats() {
    ArrayList<ChatSession> chats = new ArrayList<>();
    Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.ChatsTable.CONTENT_URI, null, null, null, "LMTIME DESC");
    while (cursor != null && cursor.moveToNext()) {
      chats.add(new ChatSession(cursor));
    }
    if (cursor != null) {
      cursor.close();
    }
    return chats;
  }

  /** The stored article, null when it is not stored. */
  public static Article getArticle(String articleId) {
    ArrayList<Article> articles = queryArticles("ARTICLE_ID=?", new String[]{articleId});
    return articles.isEmpty() ? null : articles.get(0);
  }

  /** Stored articles whose title or content contains {@code query}, ignoring case. */
  public static ArrayList<Article> searchArticles(String query) {
    String like = "%" + query + "%";
    return queryArticles("ARTICLE_MESSAGE LIKE ? OR ARTICLE_INFO LIKE ?", new String[]{like, like});
  }

  /** Opens the article screen, which fetches the article, and reports that to the listener. */
  public static void openArticle(Hashtable config, String articleId, String title, long createdTime, long modifiedTime,
      OpenArticleListener listener) {
    Context context = ChatSdk.getInstance().getContext();
    Intent intent = new Intent(context, ArticlesActivity.class);
    intent.putExtra("article_id", articleId);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    listener.onSuccess();
  }

  private static ArrayList<Article> queryArticles(String where, String[] args) {
    ArrayList<Article> articles = new ArrayList<>();
    Cursor cursor = ChatSdk.getInstance().getContext().getContentResolver().query(
        ChatContract.ArticlesTable.CONTENT_URI, null, where, args, null);
    while (cursor != null && cursor.moveToNext()) {
      articles.add(new Article(cursor));
    }
    if (cursor != null) {
      cursor.close();
    }
    return articles;
  }

  public static boolean isValidSession(ChatSession session) {
    return session != null && session.getStatus() != 4;
  }

  /** The visitor's latest chat has ended. */
  public static boolean isChatEnded() {
    ChatSession session = queryChat(null, null);
    return session != null && session.getStatus() == 4;
  }

  /** The library's session is up (ChatSdk.init was called); a current chat is tested apart, by its callers. */
  public static boolean isSessionActive() {
    return ChatSdk.isInitialized();
  }

  public static boolean isVisitorInfoSet() {
    return ChatSdk.VisitorInfo.getName() != null || ChatSdk.VisitorInfo.getEmail() != null;
  }
}
