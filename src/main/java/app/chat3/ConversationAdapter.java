/*
 * Binds chat messages from a database cursor to RecyclerView rows, using one holder class per
 * message type. getItemViewType turns each row's TYPE, SENDER and MSGMETA columns into a code.
 * onCreateViewHolder decodes that code into a sender- or receiver-side bubble with a type-specific
 * content layout. onBindViewHolder then reads the row and its neighbours to set avatar, footer,
 * status and margin visibility before passing the message to the holder's own bind method. All
 * three methods move the one shared cursor, so each reads a row right after positioning it. The
 * adapter tracks a single selected row across binds and hands its form listener to holders as they
 * are created.
 */
package app.chat3;

import app.listeners.FormSubmitListener;
import app.listeners.ItemClickListener2;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.AttrIds;
import app.chat.LayoutRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.dialcode.LinkUtils;
import app.dialcode.SpanUtils;
import app.model.ChatSession;
import app.model.StoredMessage;

import chat.ui.ActionCardHolder;
import chat.ui.ActionCardHolder2;
import chat.ui.ActionCardViewHolder;
import chat.ui.ActionFooterHolder;
import chat.ui.ActionsHolder;
import chat.ui.ArticleCardHolder;
import chat.ui.ArticleViewHolder;
import chat.ui.AttachmentViewHolder;
import chat.ui.ChatActionMessageHolder;
import chat.ui.ChatCardHolder;
import chat.ui.ChipOptionsViewHolder;
import chat.ui.DropDownViewHolder;
import chat.ui.EmailFieldHolder;
import chat.ui.EmailInputViewHolder;
import chat.ui.FeedbackHolder;
import chat.ui.FileMessageViewHolder;
import chat.ui.FileMessageViewHolder2;
import chat.ui.FooterHolder;
import chat.ui.FormActionHolder;
import chat.ui.LocationHolder;
import chat.ui.MessageViewHolder;
import chat.ui.MessageViewHolder2;
import chat.ui.NameFieldHolder;
import chat.ui.OptionsMessageViewHolder;
import chat.ui.PasswordFieldHolder;
import chat.ui.PhoneFieldHolder;
import chat.ui.PickerHolder;
import chat.ui.RangeSliderHolder;
import chat.ui.RatingHolder;
import chat.ui.RichCardViewHolder;
import chat.ui.StatusFooterHolder;
import chat.ui.TypingViewHolder;

import app.common.AppUtils;
import json.JsonParser;
import app.text.Encoder;

import java.util.Hashtable;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FormSubmitListener actionListener;
    private ItemClickListener2 callback;
    private Cursor cursor;
    /**
     * Adapter index of the single selected row, or -1 when none is selected; a selected row always
     * shows its footer.
     */
    private int selectedPosition = -1;
    private ChatSession chat;
    /**
     * Stored only for callers of getTagMap; nothing in this class reads it.
     */
    private Hashtable<String, String> tagMap = null;
    /**
     * When true, a row's previous message is read from index position + 1 and its next from
     * position - 1, the reverse of the normal order.
     */
    private boolean reverseOrder;

    public ConversationAdapter(Cursor cursor, ChatSession chat, boolean reverseOrder, ItemClickListener2 callback) {
        this.cursor = cursor;
        this.chat = chat;
        this.callback = callback;
        this.reverseOrder = reverseOrder;

        // Both handlers are static and use no adapter state, so every instance installs the same
        // link behaviour on the shared LinkUtils instance.
        LinkUtils.getInstance().setOnLinkClickListener((v, url) -> ConversationAdapter.handleLinkClick(v, url));
        LinkUtils.getInstance().setOnLinkLongClickListener((v, url) -> ConversationAdapter.handleLinkCopy(v, url));
    }

    /**
     * Styles the builder in place and returns the same object. For sender text it applies
     * highlight spans in the sender link, highlight and accent colours, then replaces markers with
     * a run of underscores. Receiver text comes back untouched.
     */
    public static SpannableStringBuilder appendSeparator(Context context, boolean isSender, SpannableStringBuilder text) {
        if (isSender) {
            SpanUtils.applyHighlight(context, text, ColorUtils.getColor(context, AttrIds.senderLinkColor), ColorUtils.getColor(context, AttrIds.senderHighlightColor), ColorUtils.getColor(context, AttrIds.senderAccentColor), false);
            SpanUtils.replaceMarkers(text, "__________");
        }
        return text;
    }

    private static boolean handleLinkClick(TextView view, String url) {
        // Strips a mailto: or tel: scheme before opening the contact; replace removes every
        // occurrence of the scheme, not only the prefix, and other URLs pass through unchanged.
        String value = url.startsWith("mailto:") ? url.replace("mailto:", "") : url.startsWith("tel:") ? url.replace("tel:", "") : url;
        // A URL that is only the scheme, such as tel:, leaves an empty value and opens nothing.
        if (!value.isEmpty()) {
            ChatUtils.openContact(value);
        }

        // Returns true in every case, so the click always counts as handled.
        return true;
    }

    private static boolean handleLinkCopy(TextView view, String url) {
        // Copies the full URL with its scheme, unlike the click handler.
        ChatUtils.copyText(view.getContext(), url);
        return true;
    }

    /**
     * Selecting the current row again clears the selection; otherwise the new row becomes
     * selected. Example: with row 3 selected, a tap on 3 sets -1 and refreshes row 3, while a tap
     * on 5 selects 5 and refreshes rows 5 and 3.
     */
    private void toggleSelection(int position) {
        int previousSelected = selectedPosition;
        selectedPosition = position;
        if (previousSelected == selectedPosition) {
            selectedPosition = -1;
        }
        // A position of -1, which getAdapterPosition reports for a holder no longer bound,
        // refreshes nothing, though the selection field is still updated above.
        if (position != -1) {
            notifyItemChanged(position);
            if (previousSelected != -1) {
                notifyItemChanged(previousSelected);
            }
        }
    }

    /**
     * Resolves the themed link colour for the sender or the receiver side.
     */
    public static int getLinkColor(Context context, boolean isSender) {
        return ColorUtils.getColor(context, isSender ? AttrIds.senderLinkColor : AttrIds.receiverLinkColor);
    }

    /**
     * First passes the value through ChatUtils.toHtml and the Encoder and gives sender text the
     * separator styling. Linkify then scans the set text for e-mail addresses, web URLs and phone
     * numbers and colours them with that side's link colour.
     */
    public static void bindLinkifiedText(TextView textView, String value, boolean isSender) {
        int textColor = getLinkColor(textView.getContext(), isSender);
        SpannableStringBuilder text = new SpannableStringBuilder(Encoder.getInstance().format(ChatUtils.toHtml(value)));
        appendSeparator(textView.getContext(), isSender, text);
        textView.setText(text);
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        textView.setLinkTextColor(textColor);
    }

    public void setTagMap(Hashtable<String, String> tags) {
        this.tagMap = tags;
    }

    public void setActionListener(FormSubmitListener listener) {
        this.actionListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null cursor yields an empty list rather than an error.
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    // Type 5 maps to 3; other types get 200 (type 1 or "$" senders without an operation user) or 100 added
    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor, so any caller that reads the cursor afterwards sees this row.
        this.cursor.moveToPosition(position);
        int type = this.cursor.getInt(this.cursor.getColumnIndex("TYPE"));
        if (type == 5) {
            // Type 5 rows use the single action layout and skip the sender and metadata checks.
            return 3;
        }
        String sender = this.cursor.getString(this.cursor.getColumnIndex("SENDER"));
        String metaJson = this.cursor.getString(this.cursor.getColumnIndex("MSGMETA"));
        Hashtable messageMeta = null;
        // Malformed metadata is logged and treated as absent, so the row falls back to the sender
        // test alone.
        try {
            if (!TextUtils.isEmpty(metaJson)) {
                messageMeta = (Hashtable) JsonParser.parse(metaJson);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        // Example: type 2 from sender "$x" with no operation_user key gives 202; the same row with
        // that key, or from a sender without "$", gives 102; type 1 always gives 201.
        // onCreateViewHolder uses the sender layout for the 100 range and the receiver layout for
        // the 200 range.
        return (type == 1 || ((sender != null && sender.startsWith("$")) && (messageMeta == null || !messageMeta.containsKey("operation_user")))) ? type + 200 : type + 100;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StoredMessage nextMessage = null;
        StoredMessage previousMessage;

        // Neighbours are read before the current row. Example: with 5 rows, reverse order and
        // position 4, there is no previous message and the next one comes from row 3; in normal
        // order, position 0 has no previous and takes its next from row 1.
        if (this.reverseOrder) {
            if (position != getItemCount() - 1) {
                cursor.moveToPosition(position + 1);
                previousMessage = new StoredMessage(cursor);
            } else {
                previousMessage = null;
            }
            if (position != 0) {
                cursor.moveToPosition(position - 1);
                nextMessage = new StoredMessage(cursor);
            }
        } else {
            if (position != 0) {
                cursor.moveToPosition(position - 1);
                previousMessage = new StoredMessage(cursor);
            } else {
                previousMessage = null;
            }
            if (position != getItemCount() - 1) {
                cursor.moveToPosition(position + 1);
                nextMessage = new StoredMessage(cursor);
            }
        }

        // The cursor must return to this row after the neighbour reads, because the current
        // message and the cursor.isFirst() values passed to the holders below both read it.
        cursor.moveToPosition(position);
        StoredMessage currentMessage = new StoredMessage(cursor);
        // View type 3 is the only code built as a ChatActionMessageHolder; every other holder that
        // onCreateViewHolder makes is a MessageViewHolder, so the cast below holds.
        if (holder instanceof ChatActionMessageHolder) {
            ((ChatActionMessageHolder) holder).bindMessage(currentMessage);
        } else {
            MessageViewHolder messageHolder = (MessageViewHolder) holder;
            // Hidden by default; only sender-side holders with sender names enabled show an
            // avatar.
            messageHolder.setAvatarVisibility(View.GONE);
            if (ChatUtils.showSenderNames() && messageHolder.isSender()) {
                // The avatar is shown at the start of a run. That means no previous message, a
                // previous sender whose normalized form differs from the current sender, a
                // previous sender starting with "$", a previous type 5 row, or previous metadata
                // with info. Inside a run it is INVISIBLE, which, unlike GONE, keeps its layout
                // space.
                if (previousMessage == null || !ChatUtils.normalizeSender(previousMessage.getSender()).equals(currentMessage.getSender()) || previousMessage.getSender().startsWith("$") || previousMessage.getType() == 5 || (previousMessage.getMsgMeta() != null && previousMessage.getMsgMeta().getInfo() != null)) {
                    messageHolder.setAvatarVisibility(View.VISIBLE);
                } else {
                    messageHolder.setAvatarVisibility(View.INVISIBLE);
                }
            }
            // Reset on every bind because holders are reused; only the no-next-message branch
            // below turns retry back on.
            messageHolder.setRetryVisibility(View.GONE);
            if (!(holder instanceof TypingViewHolder)) {
                // A selected row always shows its footer; typing rows never do.
                if (selectedPosition != position) {
                    // A following message from the same normalized sender that is not type 5 hides
                    // this row's footer, so only the last message of a run shows it.
                    if (nextMessage != null && ChatUtils.normalizeSender(nextMessage.getSender()).equals(currentMessage.getSender()) && nextMessage.getType() != 5) {
                        messageHolder.setFooterVisibility(View.GONE);
                    } else if (nextMessage != null || getItemViewType(position) / 100 != 2) {
                        messageHolder.setFooterVisibility(View.VISIBLE);
                    } else {
                        // Reached only for a row with no next message whose view type is in the
                        // 200 range. getItemViewType puts the cursor back on this same row, so
                        // cursor.isFirst() below is unaffected. Example: such a row of view type
                        // 202 shows retry and no footer.
                        messageHolder.setRetryVisibility(View.VISIBLE);
                        messageHolder.setFooterVisibility(View.GONE);
                    }
                } else {
                    messageHolder.setFooterVisibility(View.VISIBLE);
                }
            } else {
                messageHolder.setFooterVisibility(View.GONE);
            }
            // The status container follows the same run-start test as the avatar, except that a
            // previous sender starting with "$" does not start a new run here.
            if (previousMessage == null || !ChatUtils.normalizeSender(previousMessage.getSender()).equals(currentMessage.getSender()) || previousMessage.getType() == 5 || (previousMessage.getMsgMeta() != null && previousMessage.getMsgMeta().getInfo() != null)) {
                messageHolder.setStatusContainerVisibility(View.VISIBLE);
            } else {
                messageHolder.setStatusContainerVisibility(View.GONE);
            }
            // Metadata with info on the current row forces the status container on, whatever its
            // neighbour is.
            if (currentMessage.getMsgMeta() != null && currentMessage.getMsgMeta().getInfo() != null) {
                messageHolder.setStatusContainerVisibility(View.VISIBLE);
            }
            // Listeners are set again on every bind so they capture this bind's message; a row tap
            // toggles selection only when a callback exists.
            messageHolder.getRootLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ConversationAdapter.this.callback != null) {
                        // Uses the holder's current adapter position, not the bind-time position,
                        // so a row that has moved since binding still toggles the right index.
                        ConversationAdapter.this.toggleSelection(holder.getAdapterPosition());
                    }
                }
            });
            if (messageHolder.getFailureIcon() != null) {
                messageHolder.getFailureIcon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the message and the position captured at this bind, not the
                        // holder's current position.
                        ConversationAdapter.this.callback.onRetry(currentMessage, position);
                    }
                });
            }

            // Rows get 16dp below them, tightened to 4dp inside a run from the same sender and
            // always for types 32 and 33.
            int margin = AppUtils.dpToPx(16);
            if (nextMessage != null && ChatUtils.normalizeSender(nextMessage.getSender()).equals(currentMessage.getSender()) && nextMessage.getType() != 5) {
                margin = AppUtils.dpToPx(4);
            }
            if (currentMessage.getType() == 32 || currentMessage.getType() == 33) {
                margin = AppUtils.dpToPx(4);
            }
            messageHolder.setBottomMargin(margin);

            messageHolder.getRootLayout().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns true so the long press counts as consumed.
                    callback.onMessageAction(currentMessage, position);
                    return true;
                }
            });

            // Each branch casts the holder to the class that onCreateViewHolder builds for the
            // same type, so the two dispatches must stay in step or the cast fails; types 1 and 2
            // use the default text holder there. Types with no branch get only the shared setup
            // above. The last argument is true only for the cursor's first row.
            if (currentMessage.getType() == 1 || currentMessage.getType() == 2) {
                MessageViewHolder2 messageHolder2 = (MessageViewHolder2) holder;
                // Expanded when the message has no text and its sender does not start with "$".
                messageHolder2.setExpanded(ChatUtils.isEmpty(currentMessage.getText()) && !currentMessage.getSender().startsWith("$"));
                messageHolder2.bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 3 || currentMessage.getType() == 38) {
                ((AttachmentViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 4) {
                ((FileMessageViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 7) {
                ((FileMessageViewHolder2) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 24) {
                ((LocationHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 23) {
                ((TypingViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 25) {
                ((ActionCardViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 26) {
                ((StatusFooterHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 31) {
                ((ActionFooterHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 9 || currentMessage.getType() == 13) {
                ((ChipOptionsViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 11) {
                ((ChatCardHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 12) {
                ((FeedbackHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 14 || currentMessage.getType() == 16) {
                ((FormActionHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 17 || currentMessage.getType() == 18) {
                ((PickerHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 20 || currentMessage.getType() == 21) {
                ((RangeSliderHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 15) {
                ((RatingHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 19) {
                ((FooterHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 10) {
                ((ActionsHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 8 || currentMessage.getType() == 39) {
                ((RichCardViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 22) {
                ((ArticleCardHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 27) {
                ((NameFieldHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 28) {
                ((EmailInputViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 30) {
                ((EmailFieldHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 29) {
                ((PhoneFieldHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 32) {
                ((ActionCardHolder2) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 33) {
                ((ActionCardHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 34) {
                ((DropDownViewHolder) holder).bindDropDown(chat, currentMessage, cursor.isFirst(), true);
            } else if (currentMessage.getType() == 35) {
                ((OptionsMessageViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 36) {
                ((PasswordFieldHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            } else if (currentMessage.getType() == 37) {
                ((ArticleViewHolder) holder).bind(chat, currentMessage, cursor.isFirst());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // View type 3, which comes from type 5 rows, gets the action layout and no bubble.
        if (viewType == 3) {
            holder = new ChatActionMessageHolder(inflater.inflate(LayoutRes.item_chat_action, parent, false));
        } else {
            // view types are encoded as direction * 100 + message type
            int direction = viewType / 100;
            // Example: 209 gives direction 2 and type 9, so a receiver bubble with the chip
            // options content. Direction 1 selects the sender layout with isSender true; any other
            // direction selects the receiver layout.
            int type = viewType % 100;
            View view;
            RelativeLayout bubble;
            Context context;
            int bubbleColor;
            if (direction == 1) {
                view = inflater.inflate(LayoutRes.item_message_sender, parent, false);
                bubble = view.findViewById(ViewIds.messageContainer);
                context = view.getContext();
                bubbleColor = AttrIds.senderBubbleColor;
            } else {
                view = inflater.inflate(LayoutRes.item_message_receiver, parent, false);
                bubble = view.findViewById(ViewIds.messageContainer);
                context = view.getContext();
                bubbleColor = AttrIds.receiverBubbleColor;
            }
            // The bubble background is built from the side's themed bubble colour and a 12dp value
            // converted to pixels.
            bubble.setBackground(ColorUtils.createBackground(0, ColorUtils.getColor(context, bubbleColor), AppUtils.dpToPx(12.0F), 0, 0));
            // Finds the same messageContainer view as bubble; the type-specific content is added
            // into it.
            RelativeLayout container = view.findViewById(ViewIds.messageContainer);
            boolean isSender = direction == 1;
            MessageViewHolder messageHolder;
            // Each case inflates one content layout into the container and wraps the row in its
            // holder. actionListener and callback are read at this moment, so a listener set later
            // by setActionListener does not reach holders already created. Holders for form fields
            // and the dropdown also receive this adapter, and several shared holders receive the
            // message type as well.
            switch (type) {
                case 3:
                case 38:
                    container.addView(inflater.inflate(LayoutRes.content_attachment, parent, false));
                    messageHolder = new AttachmentViewHolder(view, isSender, this.callback);
                    break;
                case 4:
                    container.addView(inflater.inflate(LayoutRes.content_file, parent, false));
                    messageHolder = new FileMessageViewHolder(view, isSender, this.callback);
                    break;
                case 7:
                    container.addView(inflater.inflate(LayoutRes.content_file_card, parent, false));
                    messageHolder = new FileMessageViewHolder2(view, isSender, this.callback);
                    break;
                case 8:
                case 39:
                    container.addView(inflater.inflate(LayoutRes.content_rich_card, parent, false));
                    messageHolder = new RichCardViewHolder(view, isSender, this.callback);
                    break;
                case 9:
                case 13:
                    container.addView(inflater.inflate(LayoutRes.content_chip_options, parent, false));
                    messageHolder = new ChipOptionsViewHolder(view, isSender, this.actionListener, type, this.callback);
                    break;
                case 10:
                    container.addView(inflater.inflate(LayoutRes.content_actions, parent, false));
                    messageHolder = new ActionsHolder(view, isSender, this.callback);
                    break;
                case 11:
                    container.addView(inflater.inflate(LayoutRes.content_chat_card, parent, false));
                    messageHolder = new ChatCardHolder(view, isSender, this.actionListener, this.callback);
                    break;
                case 12:
                    container.addView(inflater.inflate(LayoutRes.content_feedback, parent, false));
                    messageHolder = new FeedbackHolder(view, isSender, this.actionListener, this.callback);
                    break;
                case 14:
                case 16:
                    container.addView(inflater.inflate(LayoutRes.content_form_action, parent, false));
                    messageHolder = new FormActionHolder(view, isSender, this.actionListener, type, this.callback);
                    break;
                case 15:
                    container.addView(inflater.inflate(LayoutRes.content_rating, parent, false));
                    messageHolder = new RatingHolder(view, isSender, this.actionListener, this.callback);
                    break;
                case 17:
                case 18:
                    container.addView(inflater.inflate(LayoutRes.content_picker, parent, false));
                    messageHolder = new PickerHolder(view, isSender, this.actionListener, type, this.callback);
                    break;
                case 19:
                    container.addView(inflater.inflate(LayoutRes.content_footer, parent, false));
                    messageHolder = new FooterHolder(view, isSender, this.actionListener, type, this.callback);
                    break;
                case 20:
                case 21:
                    container.addView(inflater.inflate(LayoutRes.content_range_slider, parent, false));
                    messageHolder = new RangeSliderHolder(view, isSender, this.actionListener, type, this.callback);
                    break;
                case 22:
                    container.addView(inflater.inflate(LayoutRes.content_article_card, parent, false));
                    messageHolder = new ArticleCardHolder(view, isSender, this.callback);
                    break;
                case 23:
                    // Theme type 0 uses the default typing layout; any other value uses the
                    // variant.
                    container.addView(inflater.inflate(ColorUtils.getThemeType(container.getContext()) == 0
                            ? LayoutRes.content_typing : LayoutRes.content_typing_variant, parent, false));
                    messageHolder = new TypingViewHolder(view, isSender);
                    break;
                case 24:
                    container.addView(inflater.inflate(LayoutRes.content_location, parent, false));
                    messageHolder = new LocationHolder(view, isSender);
                    break;
                case 25:
                    container.addView(inflater.inflate(LayoutRes.content_action_card_view, parent, false));
                    messageHolder = new ActionCardViewHolder(view, isSender);
                    break;
                case 26:
                    container.addView(inflater.inflate(LayoutRes.content_status, parent, false));
                    messageHolder = new StatusFooterHolder(view, isSender, this.callback);
                    break;
                case 27:
                    container.addView(inflater.inflate(LayoutRes.content_name_field, parent, false));
                    messageHolder = new NameFieldHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 28:
                    container.addView(inflater.inflate(LayoutRes.content_email_input, parent, false));
                    messageHolder = new EmailInputViewHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 29:
                    container.addView(inflater.inflate(LayoutRes.content_phone_field, parent, false));
                    messageHolder = new PhoneFieldHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 30:
                    container.addView(inflater.inflate(LayoutRes.content_email_field, parent, false));
                    messageHolder = new EmailFieldHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 31:
                    // Type 31 reuses the status layout of type 26 with a different holder.
                    container.addView(inflater.inflate(LayoutRes.content_status, parent, false));
                    messageHolder = new ActionFooterHolder(view, isSender, this.callback);
                    break;
                case 32:
                    container.addView(inflater.inflate(LayoutRes.content_action_card_secondary, parent, false));
                    messageHolder = new ActionCardHolder2(view, isSender, this.callback);
                    break;
                case 33:
                    container.addView(inflater.inflate(LayoutRes.content_action_card, parent, false));
                    messageHolder = new ActionCardHolder(view, isSender, this.callback);
                    break;
                case 34:
                    container.addView(inflater.inflate(LayoutRes.content_dropdown, parent, false));
                    messageHolder = new DropDownViewHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 35:
                    container.addView(inflater.inflate(LayoutRes.content_options, parent, false));
                    messageHolder = new OptionsMessageViewHolder(view, isSender, this.actionListener, this.callback);
                    break;
                case 36:
                    container.addView(inflater.inflate(LayoutRes.content_password_field, parent, false));
                    messageHolder = new PasswordFieldHolder(view, isSender, this.actionListener, this, this.callback);
                    break;
                case 37:
                    container.addView(inflater.inflate(LayoutRes.content_article, parent, false));
                    messageHolder = new ArticleViewHolder(view, isSender, this.actionListener, this.callback);
                    break;
                // Any type without its own case, including types 1 and 2, becomes a plain text
                // message.
                default:
                    container.addView(inflater.inflate(LayoutRes.content_text, parent, false));
                    messageHolder = new MessageViewHolder2(view, isSender, this.callback);
                    break;
            }

            // Hands the listener to every message holder, including those whose constructor did
            // not take it.
            messageHolder.setListener(this.actionListener);
            holder = messageHolder;
        }
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        // Each input holder starts its text watcher when attached, and onViewDetachedFromWindow
        // stops it for the same classes, so the two chains must list the same holders.
        if (viewHolder instanceof NameFieldHolder) {
            ((NameFieldHolder) viewHolder).watchInput();
        } else if (viewHolder instanceof EmailInputViewHolder) {
            ((EmailInputViewHolder) viewHolder).addWatcher();
        } else if (viewHolder instanceof EmailFieldHolder) {
            ((EmailFieldHolder) viewHolder).attachTextWatcher();
        } else if (viewHolder instanceof PhoneFieldHolder) {
            ((PhoneFieldHolder) viewHolder).attachTextWatcher();
        } else if (viewHolder instanceof PasswordFieldHolder) {
            ((PasswordFieldHolder) viewHolder).watchInput();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        // Mirrors onViewAttachedToWindow, removing the watcher each time the row leaves the
        // window.
        if (viewHolder instanceof NameFieldHolder) {
            ((NameFieldHolder) viewHolder).unwatchInput();
        } else if (viewHolder instanceof EmailInputViewHolder) {
            ((EmailInputViewHolder) viewHolder).removeWatcher();
        } else if (viewHolder instanceof EmailFieldHolder) {
            ((EmailFieldHolder) viewHolder).detachTextWatcher();
        } else if (viewHolder instanceof PhoneFieldHolder) {
            ((PhoneFieldHolder) viewHolder).detachTextWatcher();
        } else if (viewHolder instanceof PasswordFieldHolder) {
            ((PasswordFieldHolder) viewHolder).unwatchInput();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Stops the typing animation and clears rich card images before the holder is reused for
        // another row.
        if (viewHolder instanceof TypingViewHolder) {
            ((TypingViewHolder) viewHolder).stopAnimation();
        } else if (viewHolder instanceof RichCardViewHolder) {
            ((RichCardViewHolder) viewHolder).clearImage();
        }
    }

    /**
     * Replaces the data source and rebinds every row; the selected index is kept, so it now points
     * into the new cursor.
     */
    public void updateCursor(Cursor cursor, ChatSession chat, boolean reverseOrder) {
        this.cursor = cursor;
        this.chat = chat;
        this.reverseOrder = reverseOrder;
        notifyDataSetChanged();
    }

    public Hashtable<String, String> getTagMap() {
        return this.tagMap;
    }
}
