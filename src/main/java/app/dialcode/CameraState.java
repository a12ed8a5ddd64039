package app.dialcode;

import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.model.ChatMessage;
import app.model.FormRequest;

/**
 * The chat's runtime state while the process lives: the pre-chat/offline form being run, pending
 * requests and flags of the chat screen, the camera capture uris, which article categories and
 * avatar files have been loaded.
 */
public class CameraState {

  /** Uri the camera writes the photo to, and the photo picked for sending. */
  public static Uri captureUri;
  public static Uri photoUri;

  /** The visitor asked to close the chat once; a second close ends it. */
  public static boolean chatClosed;
  /** A captured image waits to be sent when the chat screen comes back. */
  public static boolean hasPendingImage;
  public static File pendingImage;

  private static boolean formEmpty;
  private static ChatMessage lastFormMessage;
  private static FormRequest formRequest;
  private static boolean running;
  private static boolean chatRequestInProgress;
  private static String pendingSubscription;
  private static boolean triggerPending;
  private static boolean departmentSelectionPending;
  private static boolean proactiveShown;
  private static boolean chatOpen;
  private static String openChatId;
  private static boolean typing;
  private static boolean statusEnabled = true;
  private static boolean departmentFetchEnabled = true;

  private static final Set<String> syncedCategories = new HashSet<>();
  private static final Set<String> loadedFiles = new HashSet<>();

  // ---- the form script fetched for the visitor (VisitorFormFetcher)

  /** The server has no form for this visitor. */
  public static void setFormEmpty(boolean empty) {
    formEmpty = empty;
  }

  public static boolean isFormEmpty() {
    return formEmpty;
  }

  /** The form question waiting for the visitor's answer. */
  public static void setLastFormMessage(ChatMessage message) {
    lastFormMessage = message;
  }

  public static ChatMessage getMessageForm() {
    return lastFormMessage;
  }

  public static void setFormRequest(FormRequest request) {
    formRequest = request;
  }

  public static FormRequest getFormRequest() {
    return formRequest;
  }

  // ---- requests and flags

  /** A leave-message or add-visit request is running. */
  public static void setRunning(boolean isRunning) {
    running = isRunning;
  }

  public static boolean isRunning() {
    return running;
  }

  public static void setChatRequestInProgress(boolean inProgress) {
    chatRequestInProgress = inProgress;
  }

  /** A chat request was sent and has not been answered. */
  public static boolean isChatStarting() {
    return chatRequestInProgress;
  }

  /** Chat ids to subscribe to with the next add-visit request. */
  public static void setPendingSubscription(String chatIds) {
    pendingSubscription = chatIds;
  }

  public static boolean hasPendingSubscription() {
    return pendingSubscription != null;
  }

  public static Object getPendingSubscription() {
    return pendingSubscription;
  }

  public static void clearPendingSubscription() {
    pendingSubscription = null;
  }

  /** A trigger (proactive) message waits for the visitor's first reply. */
  public static void setTriggerPending(boolean pending) {
    triggerPending = pending;
  }

  public static boolean isTriggerPending() {
    return triggerPending;
  }

  /** The visitor still has to pick a department before the chat starts. */
  public static void setDepartmentSelectionPending(boolean pending) {
    departmentSelectionPending = pending;
  }

  public static boolean isDepartmentSelectionPending() {
    return departmentSelectionPending;
  }

  public static void setProactiveShown(boolean shown) {
    proactiveShown = shown;
  }

  public static boolean isProactiveShown() {
    return proactiveShown;
  }

  /** A chat is open with the server for {@code chatId} (null clears it). */
  public static void setChatOpen(boolean open) {
    chatOpen = open;
    if (!open) {
      openChatId = null;
    }
  }

  public static void setChatOpen(boolean open, String chatId) {
    setChatOpen(open);
    openChatId = open ? chatId : null;
  }

  public static boolean isActive() {
    return chatOpen;
  }

  public static boolean isActiveFor(String chatId) {
    return chatOpen && chatId != null && chatId.equals(openChatId);
  }

  public static void setTyping(boolean isTyping) {
    typing = isTyping;
  }

  public static boolean isTyping() {
    return typing;
  }

  /** The connection status banner may show. */
  public static boolean isStatusEnabled() {
    return statusEnabled;
  }

  public static void setStatusEnabled(boolean enabled) {
    statusEnabled = enabled;
  }

  public static boolean isDepartmentFetchEnabled() {
    return departmentFetchEnabled;
  }

  public static void setDepartmentFetchEnabled(boolean enabled) {
    departmentFetchEnabled = enabled;
  }

  // ---- articles (ArticlesFetchTask marks, the article screens read)

  /** A fetch of the category's articles finished; null stands for all categories. */
  public static void markSynced(String categoryId) {
    synchronized (syncedCategories) {
      syncedCategories.add(String.valueOf(categoryId));
    }
  }

  public static boolean isCategoryLoaded(String categoryId) {
    synchronized (syncedCategories) {
      return syncedCategories.contains(String.valueOf(categoryId));
    }
  }

  /** The list of all categories has been fetched. */
  public static boolean isLoaded() {
    return isCategoryLoaded(null);
  }

  // ---- avatar and image files fetched in this process

  public static boolean isCached(String id) {
    synchronized (loadedFiles) {
      return id != null && loadedFiles.contains(id);
    }
  }

  public static void markLoaded(String id) {
    if (id != null) {
      synchronized (loadedFiles) {
        loadedFiles.add(id);
      }
    }
  }
}
