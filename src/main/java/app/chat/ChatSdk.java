package app.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import app.chat2.EndChatTask;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.model.ChatSession;
import sdk.LocationInfo;

/**
 * The library's entry point. The host app calls {@link #init} once (from its Application or first
 * Activity) with its app key, access key and the chat server's address; everything else reaches
 * the context, the main-thread handler and the host's settings through {@link #getInstance()}.
 */
public class ChatSdk {

  private static ChatSdk instance;

  private final Application application;
  private final Handler handler;
  private final String appKey;
  private final String accessKey;
  private final String serverUrl;
  private Activity currentActivity;
  private UnreadListener unreadListener;

  private ChatSdk(Application application, String appKey, String accessKey, String serverUrl) {
    this.application = application;
    this.handler = new Handler(Looper.getMainLooper());
    this.appKey = appKey;
    this.accessKey = accessKey;
    this.serverUrl = serverUrl;
  }

  /**
   * Starts the library. {@code serverUrl} is the chat server's base address (scheme and host,
   * e.g. "http://127.0.0.1:8080"); ServerConfig builds every request from it.
   */
  public static synchronized ChatSdk init(Application application, String appKey, String accessKey, String serverUrl) {
    instance = new ChatSdk(application, appKey, accessKey, serverUrl);
    SharedPreferences prefs = AppUtils.getPreferences();
    if (!prefs.contains("annonid")) {
      prefs.edit().putString("annonid", UUID.randomUUID().toString().replace("-", "")).apply();
    }
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        instance.currentActivity = activity;
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
        instance.currentActivity = activity;
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        if (instance.currentActivity == activity) {
          instance.currentActivity = null;
        }
      }
    });
    // A host that starts the library again (another server address) drops the earlier connection.
    app.livechat.net.PexConnection.disconnect();
    core.Clock.connect();
    return instance;
  }

  public static ChatSdk getInstance() {
    if (instance == null) {
      throw new IllegalStateException("ChatSdk.init was not called");
    }
    return instance;
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  public Context getContext() {
    return application;
  }

  public Application getApplication() {
    return application;
  }

  public Handler getHandler() {
    return handler;
  }

  /** The host's activity in front, null when none. */
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public SharedPreferences getPreferences() {
    return AppUtils.getPreferences();
  }

  public String getAppKey() {
    return appKey;
  }

  public String getAccessKey() {
    return accessKey;
  }

  /** The server address the host passed to init. */
  public String getServerUrl() {
    return serverUrl;
  }

  /** The settings the server sent, as ChatUtils.getConfig. */
  public Hashtable getConfig() {
    return ChatUtils.getConfig();
  }

  public void setUnreadListener(UnreadListener listener) {
    this.unreadListener = listener;
  }

  public UnreadListener getUnreadListener() {
    return unreadListener;
  }

  /** Has the screens reload the conversation list. */
  public void refresh() {
    Intent intent = new Intent("receivelivechat");
    intent.putExtra("message", "refreshchatlist");
    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
  }

  /** Ends the open chat on the server; the stored chat then shows as ended. */
  public void endChat() {
    ChatSession session = ChatUtils.getChat(ChatUtils.getActiveChatId());
    if (session != null) {
      new EndChatTask(ChatUtils.getVisitorId(), session.getVisitorId(), session.getVisitId(), session.getConvId()).start();
    }
  }

  /** Writes the visitor's ids and the open chat to the debug log. */
  public void logDebugState() {
    ChatUtils.log("state | annonid=" + ChatUtils.getAnnonId() + " visitor=" + ChatUtils.getVisitorId()
        + " screen=" + ChatUtils.getScreenName() + " chat=" + ChatUtils.getActiveChatId() + " server=" + serverUrl);
  }

  /** The host is told when the count of unread operator messages changes. */
  public interface UnreadListener {
    void onUnreadChanged(int count);
  }

  /** The host is told of chat events ("CHATVIEW_OPEN", "CHATVIEW_CLOSE", "OPERATOR_ONLINE" ...). */
  public interface ChatListener {
    void handleEvent(String event, Object data, Object extra);
  }

  /** The host's handler for client actions of bot cards. */
  public interface CustomActionHandler {
    void handleCustomAction(ActionData action, SalesIQCustomActionListener listener);
  }

  /** Details the host gives about the visitor; name, email and phone are kept in preferences. */
  public static class VisitorInfo {
    private static final Hashtable<String, String> customInfo = new Hashtable<>();
    private static String question;
    private static LocationInfo location;

    private static String get(String key) {
      return ChatUtils.emptyToNull(AppUtils.getPreferences().getString(key, null));
    }

    private static void set(String key, String value) {
      AppUtils.getPreferences().edit().putString(key, value).apply();
    }

    public static String getName() {
      return get("livechatname");
    }

    public static void setName(String name) {
      set("livechatname", name);
    }

    public static String getEmail() {
      return get("livechatemail");
    }

    public static void setEmail(String email) {
      set("livechatemail", email);
    }

    public static String getPhone() {
      return get("livechatphone");
    }

    public static void setPhone(String phone) {
      set("livechatphone", phone);
    }

    /** A first question the chat screen fills in. */
    public static String getQuestion() {
      return question;
    }

    public static void setQuestion(String text) {
      question = text;
    }

    public static Hashtable<String, String> getCustomInfo() {
      return customInfo;
    }

    public static void addInfo(String key, String value) {
      customInfo.put(key, value);
    }

    public static LocationInfo getLocation() {
      return location;
    }

    public static void setLocation(LocationInfo info) {
      location = info;
    }
  }

  /** Choices the host makes for the chat screen. */
  public static class ThemeStyles {
    private static String department;
    private static ArrayList<String> departments;
    private static String attenderEmail;
    private static int dialogTheme;
    private static String title;

    /** The department chats go to, null to let the visitor choose. */
    public static String getDepartment() {
      return department;
    }

    public static void setDepartment(String name) {
      department = name;
    }

    /** The departments the visitor may choose from, null for all. */
    public static ArrayList<String> getDepartments() {
      return departments;
    }

    public static void setDepartments(ArrayList<String> names) {
      departments = names;
    }

    /** Email of the operator chats are routed to. */
    public static String getAttenderEmail() {
      return attenderEmail;
    }

    public static void setAttenderEmail(String email) {
      attenderEmail = email;
    }

    public static int getDialogTheme() {
      return dialogTheme;
    }

    public static void setDialogTheme(int theme) {
      dialogTheme = theme;
    }

    /** Title of the chat screen's action bar, null for the default. */
    public static String getTitle() {
      return title;
    }

    public static void setTitle(String text) {
      title = text;
    }
  }

  /** Client actions the host handles, and its handler. */
  public static class ActionRegistry {
    private static final List<String> names = new ArrayList<>();
    private static CustomActionHandler handler;

    public static void register(String... actionNames) {
      for (String name : actionNames) {
        if (!names.contains(name)) {
          names.add(name);
        }
      }
    }

    public static void setActionHandler(CustomActionHandler actionHandler) {
      handler = actionHandler;
    }

    public static List<String> getActionNames() {
      return names;
    }

    public static CustomActionHandler getActionHandler() {
      return handler;
    }
  }

  /** Count of unread operator messages (preference "unread_count"). */
  public static class UnreadCounter {
    public static int get() {
      return AppUtils.getPreferences().getInt("unread_count", 0);
    }
  }

  public static class Listeners {
    private static ChatListener chatListener;

    public static void setChatListener(ChatListener listener) {
      chatListener = listener;
    }

    public static ChatListener getChatListener() {
      return chatListener;
    }
  }
}
