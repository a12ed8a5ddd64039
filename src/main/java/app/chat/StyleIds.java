package app.chat;

// Style resource ids read from the generated R.
public final class StyleIds {
  public static final int MESSAGE_STYLE_SENDER = R.style.ChatMessageText_Sender;
  public static final int MESSAGE_STYLE_RECEIVER = R.style.ChatMessageText_Receiver;
  public static final int senderAudioDuration = R.style.ChatAudioDuration_Sender;
  public static final int receiverAudioDuration = R.style.ChatAudioDuration_Receiver;
}
