/*
 * Looks up the chat screen's views once, from the view passed to the constructor, and hands them
 * out through getters. Several getters are aliases that return the same view under another name,
 * so a change made through one is seen through all of them.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ViewIds;

/**
 * Holds the views of the chat screen layout (LayoutRes.chatFragmentLayout), looked up once when
 * the fragment's view is created.
 */
public class ChatInputView {
  /**
   * Every field is final and set only in the constructor, so a recreated view needs a new
   * instance; findViewById returns null when the layout has no view with that id, so any field can
   * be null.
   */
  private final View container;
  private final View backgroundView;
  private final TextView statusBanner;
  private final View noNetworkView;
  private final View timerLayout;
  private final TextView timerText;
  /**
   * Two timer groups are held: timerLayout with timerText, and waitTimerLayout with waitTimerText;
   * endTimerLayout has no text field here.
   */
  private final View waitTimerLayout;
  private final TextView waitTimerText;
  private final View endTimerLayout;
  private final View messagesContainer;
  private final RecyclerView messageList;
  private final View emptyView;
  private final View loadingView;
  /**
   * The handoff card is held as four views: the card, its title, its message and its button.
   */
  private final View handoffCard;
  private final TextView handoffTitle;
  private final TextView handoffMessage;
  private final View handoffButton;
  private final View inputArea;
  private final TextView statusView;
  private final View poweredByLayout;
  private final View poweredByView;
  private final View reopenLayout;
  private final View reopenButton;
  private final View alternateLayout;
  private final View inputLayout;
  private final View attachButton;
  private final ImageView attachIcon;
  private final View composeLayout;
  private final EditText messageInput;
  private final View sendButton;
  private final View recordButtonBackground;
  private final ImageView sendIcon;
  private final View recordingLayout;
  private final ImageView recordIcon;
  private final TextView recordingTimeView;
  private final View slideToCancelView;

  /**
   * The view passed in must be the inflated chat layout or an ancestor of it, since each lookup
   * searches only that view's subtree.
   */
  public ChatInputView(View view) {
    container = view.findViewById(ViewIds.chatRoot);
    backgroundView = view.findViewById(ViewIds.chatBackground);
    statusBanner = view.findViewById(ViewIds.statusBanner);
    noNetworkView = view.findViewById(ViewIds.noNetworkView);
    timerLayout = view.findViewById(ViewIds.timerLayout);
    timerText = view.findViewById(ViewIds.timerText);
    waitTimerLayout = view.findViewById(ViewIds.waitTimerLayout);
    waitTimerText = view.findViewById(ViewIds.waitTimerText);
    endTimerLayout = view.findViewById(ViewIds.endTimerLayout);
    messagesContainer = view.findViewById(ViewIds.messagesContainer);
    // findViewById is generic, so a view of another type under one of these ids throws
    // ClassCastException at its assignment.
    messageList = view.findViewById(ViewIds.messageList);
    emptyView = view.findViewById(ViewIds.emptyView);
    loadingView = view.findViewById(ViewIds.loadingView);
    handoffCard = view.findViewById(ViewIds.handoffCard);
    handoffTitle = view.findViewById(ViewIds.handoffTitle);
    handoffMessage = view.findViewById(ViewIds.handoffMessage);
    handoffButton = view.findViewById(ViewIds.handoffButton);
    inputArea = view.findViewById(ViewIds.inputArea);
    statusView = view.findViewById(ViewIds.statusView);
    poweredByLayout = view.findViewById(ViewIds.poweredByLayout);
    poweredByView = view.findViewById(ViewIds.poweredByView);
    reopenLayout = view.findViewById(ViewIds.reopenLayout);
    reopenButton = view.findViewById(ViewIds.reopenButton);
    alternateLayout = view.findViewById(ViewIds.alternateLayout);
    inputLayout = view.findViewById(ViewIds.inputLayout);
    attachButton = view.findViewById(ViewIds.attachButton);
    attachIcon = view.findViewById(ViewIds.attachIcon);
    composeLayout = view.findViewById(ViewIds.composeLayout);
    messageInput = view.findViewById(ViewIds.messageInput);
    sendButton = view.findViewById(ViewIds.sendButton);
    recordButtonBackground = view.findViewById(ViewIds.recordButtonBackground);
    sendIcon = view.findViewById(ViewIds.sendIcon);
    recordingLayout = view.findViewById(ViewIds.recordingLayout);
    recordIcon = view.findViewById(ViewIds.recordIcon);
    recordingTimeView = view.findViewById(ViewIds.recordingTimeView);
    slideToCancelView = view.findViewById(ViewIds.slideToCancelView);
  }

  public View getContainer() {
    return container;
  }

  /**
   * Alias of getContainer: both return the view found under ViewIds.chatRoot.
   */
  public View getRootLayout() {
    return container;
  }

  public View getBackgroundView() {
    return backgroundView;
  }

  public TextView getStatusBanner() {
    return statusBanner;
  }

  public View getNoNetworkView() {
    return noNetworkView;
  }

  public View getTimerLayout() {
    return timerLayout;
  }

  /**
   * The chat timer's text; getTimerView, despite its name, returns the recording duration text
   * instead.
   */
  public TextView getTimerText() {
    return timerText;
  }

  public View getWaitTimerLayout() {
    return waitTimerLayout;
  }

  public TextView getWaitTimerText() {
    return waitTimerText;
  }

  public View getEndTimerLayout() {
    return endTimerLayout;
  }

  public View getMessagesContainer() {
    return messagesContainer;
  }

  /**
   * The conversation list; callers set its adapter and layout manager, which this holder does not.
   */
  public RecyclerView getMessageList() {
    return messageList;
  }

  /**
   * Alias of getMessageList.
   */
  public RecyclerView getRecyclerView() {
    return messageList;
  }

  public View getEmptyView() {
    return emptyView;
  }

  public View getLoadingView() {
    return loadingView;
  }

  /**
   * Alias of getLoadingView; showing or hiding through either changes the same view.
   */
  public View getLoader() {
    return loadingView;
  }

  public View getHandoffCard() {
    return handoffCard;
  }

  public TextView getHandoffTitle() {
    return handoffTitle;
  }

  public TextView getHandoffMessage() {
    return handoffMessage;
  }

  public View getHandoffButton() {
    return handoffButton;
  }

  public View getInputArea() {
    return inputArea;
  }

  public TextView getStatusView() {
    return statusView;
  }

  public View getPoweredByLayout() {
    return poweredByLayout;
  }

  public View getPoweredByView() {
    return poweredByView;
  }

  public View getReopenLayout() {
    return reopenLayout;
  }

  public View getReopenButton() {
    return reopenButton;
  }

  public View getAlternateLayout() {
    return alternateLayout;
  }

  /**
   * getInputLayout and getInputArea return different views, as do getComposeLayout and
   * getAlternateLayout.
   */
  public View getInputLayout() {
    return inputLayout;
  }

  public View getAttachButton() {
    return attachButton;
  }

  public ImageView getAttachIcon() {
    return attachIcon;
  }

  public View getComposeLayout() {
    return composeLayout;
  }

  public EditText getMessageInput() {
    return messageInput;
  }

  /**
   * getMessageInput, getInputField and getInputText all return the one message EditText.
   */
  public EditText getInputField() {
    return messageInput;
  }

  public EditText getInputText() {
    return messageInput;
  }

  // The send button also records: it shows the mic icon and takes the hold-to-record touches.
  public View getSendButton() {
    return sendButton;
  }

  /**
   * Same view as getSendButton, so a listener of one kind set through either getter replaces one
   * set through the other.
   */
  public View getRecordButton() {
    return sendButton;
  }

  public ImageView getSendIcon() {
    return sendIcon;
  }

  // The circle behind the send icon; the voice recorder scales it with the input level.
  public View getRecordButtonBackground() {
    return recordButtonBackground;
  }

  /**
   * Returns the record button background, not recordingLayout; use getRecordingLayout for the
   * recording panel.
   */
  public View getRecordingView() {
    return recordButtonBackground;
  }

  public View getRecordingLayout() {
    return recordingLayout;
  }

  public ImageView getRecordIcon() {
    return recordIcon;
  }

  public TextView getRecordingTimeView() {
    return recordingTimeView;
  }

  /**
   * Alias of getRecordingTimeView.
   */
  public TextView getRecordDurationText() {
    return recordingTimeView;
  }

  /**
   * Returns the recording duration text, the same as getRecordingTimeView, not timerText from the
   * timer layout; use getTimerText for that.
   */
  public TextView getTimerView() {
    return recordingTimeView;
  }

  public View getSlideToCancelView() {
    return slideToCancelView;
  }

  /**
   * Alias of getSlideToCancelView.
   */
  public View getSwipeView() {
    return slideToCancelView;
  }
}
