/*
 * Renders a rich card message: linked text, an optional image or video preview with provider,
 * title and favicon rows, and a list of action buttons. bind hides every optional part, shows what
 * the card's display data provides, drops client actions the SDK has not registered and builds a
 * CardActionsAdapter for the rest. For client actions, the adapter and ActionClickListener share a
 * persisted cache of one-key Hashtables that map a message id to a Message2. A click stores a
 * pending entry, an ActionTimer counts it down, and the handler's callback or the timer's finish
 * replaces it with a result. The next bind of that row shows the result once and removes the
 * entry.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ActionCache;
import app.cache.ActionTimer;
import app.chat.ActionData;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.LayoutRes;
import app.chat.Message2;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.image.ImageLoader;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatMessage2.DisplayCard;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.util.Clock;

import com.zoho.livechat.android.listeners.LoaderTimerListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RichCardViewHolder extends MessageViewHolder {

    private final CardView cardView;
    private final ImageView iconView;
    private final TextView titleView;

    private final LinearLayout actionsContainer;
    private final LinearLayoutManager layoutManager;
    private final RecyclerView actionsList;
    /**
     * Replaced on each bind that has actions; saveAndNotify and onFinish refresh this field, which
     * may hold a newer adapter than the one that started the action.
     */
    CardActionsAdapter adapter;
    private final RelativeLayout videoContainer;
    private final LinearLayout providerContainer;
    private final LinearLayout providerLinkContainer;
    private final TextView providerView;
    private final RelativeLayout titleContainer;
    private final TextView titleText;
    private final ImageView faviconView;
    private final LinearLayout container;
    private ItemClickListener2 listener;
    /**
     * Read by the image click listener to choose between opening the image and opening the video
     * link.
     */
    private String mediaType = "type";
    private Hashtable extras;
    /**
     * Set when a video card is bound and opened by the image click listener.
     */
    private String videoUrl = null;

    public RichCardViewHolder(View itemView, boolean isSender, ItemClickListener2 listener) {
        super(itemView, isSender);
        this.listener = listener;
        container = itemView.findViewById(ViewIds.cardMessageContainer);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        container.setLayoutParams(params);
        cardView = itemView.findViewById(ViewIds.cardView);
        cardView.setCardBackgroundColor(ColorUtils.getColor(cardView.getContext(), AttrIds.cardBackgroundColor));
        iconView = itemView.findViewById(ViewIds.messageImage);
        titleView = itemView.findViewById(ViewIds.messageText);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(titleView);

        actionsContainer = itemView.findViewById(ViewIds.actionsContainer);
        // Tints the existing background drawables with the border colour, so both views need a
        // background in the layout.
        actionsContainer.getBackground().setColorFilter(ColorUtils.getColor(actionsContainer.getContext(), AttrIds.borderColor), PorterDuff.Mode.SRC_ATOP);
        actionsList = itemView.findViewById(ViewIds.actionsList);
        actionsList.getBackground().setColorFilter(ColorUtils.getColor(actionsList.getContext(), AttrIds.borderColor), PorterDuff.Mode.SRC_ATOP);
        // One layout manager per holder, handed to the list again on each bind that shows actions.
        layoutManager = new LinearLayoutManager(actionsList.getContext());

        videoContainer = itemView.findViewById(ViewIds.videoOverlay);
        providerContainer = itemView.findViewById(ViewIds.linkProviderContainer);
        providerContainer.setBackgroundColor(ColorUtils.getColor(providerContainer.getContext(), AttrIds.linkProviderBackgroundColor));
        providerLinkContainer = itemView.findViewById(ViewIds.linkProviderLink);
        providerView = itemView.findViewById(ViewIds.linkProviderText);
        providerView.setTypeface(AppUtils.getRegularTypeface());
        providerView.setTextColor(ColorUtils.getColor(providerView.getContext(), AttrIds.linkProviderTextColor));
        titleContainer = itemView.findViewById(ViewIds.linkTitleContainer);
        titleText = itemView.findViewById(ViewIds.linkTitleText);
        titleText.setTypeface(AppUtils.getRegularTypeface(), Typeface.BOLD);
        titleText.setTextColor(ColorUtils.getColor(titleText.getContext(), AttrIds.linkTitleTextColor));
        faviconView = itemView.findViewById(ViewIds.linkFavicon);
    }

    @Override
    public void bind(ChatSession visitorChat, StoredMessage message, boolean isLatest) {
        super.bind(visitorChat, message, isLatest);
        // Everything optional starts hidden because this holder may have shown a different card
        // before; the branches below reveal only what this card has.
        videoContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        faviconView.setVisibility(View.GONE);
        providerContainer.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);

        // Passes true for the sender flag whatever isSender is.
        ConversationAdapter.bindLinkifiedText(titleView, message.getText(), true);
        ChatMessage2 msgMeta = message.getMsgMeta();

        // A card without a type leaves mediaType "type", not the value of an earlier bind.
        mediaType = "type";
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getType() != null) {
            mediaType = msgMeta.getDisplayCard().getType();
        }

        if (msgMeta != null && msgMeta.getDisplayCard() != null) {
            // An image takes priority over video: a card with both shows only the image, without
            // the video overlay.
            if (msgMeta.getDisplayCard().getImage() != null) {
                this.iconView.setVisibility(View.VISIBLE);
                String scale = msgMeta.getDisplayCard().getImagePosition();
                // Only "fit" and "fill" change the scale type; any other value keeps the type the
                // view already had.
                if (scale != null) {
                    if (scale.equals("fit")) {
                        this.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (scale.equals("fill")) {
                        this.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                ImageLoader.load(this.iconView, msgMeta.getDisplayCard().getImage());
            } else if (mediaType.equalsIgnoreCase("video")) {
                this.iconView.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.VISIBLE);

                DisplayCard card = msgMeta.getDisplayCard();
                videoUrl = card.getUrl();
                extras = card.getLinkInfo();

                // With an empty thumbnail, the icon and overlay stay visible but nothing is loaded
                // into the icon.
                String thumbnail = ChatUtils.toStringOrEmpty(extras.get("thumbnail_url"));
                if (thumbnail.length() > 0) {
                    ImageLoader.load(this.iconView, thumbnail);
                }

                String provider = ChatUtils.toStringOrEmpty(extras.get("provider_name"));

                // Fall back to the host of the video link when no provider name is given
                if (provider.length() <= 0) {
                    // url.getHost() supplies the host part; a malformed link leaves provider
                    // empty, so the provider row stays hidden.
                    try {
                        URL url = new URL(videoUrl);
                        provider = url.getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                String providerURL = ChatUtils.toStringOrEmpty(extras.get("provider_url"));

                if (provider.length() > 0) {
                    providerContainer.setVisibility(View.VISIBLE);

                    providerView.setText(provider);

                    if (providerURL.length() > 0) {
                        providerLinkContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatUtils.openUrl(providerURL);
                            }
                        });
                    } else {
                        // Cleared so the row does not keep a listener from an earlier bind that
                        // opened another card's provider link.
                        providerLinkContainer.setOnClickListener(null);

                    }
                }

                // Title and favicon rows appear only when their values are non-empty; both were
                // hidden at the start of bind.
                if (extras.containsKey("title")) {
                    String linkTitle = ChatUtils.toStringOrEmpty(extras.get("title"));
                    if (linkTitle.length() > 0) {
                        titleContainer.setVisibility(View.VISIBLE);
                        titleText.setText(linkTitle);
                    }
                }

                if (extras.containsKey("favicon_link")) {
                    String favicon = ChatUtils.toStringOrEmpty(extras.get("favicon_link"));
                    if (favicon.length() > 0) {
                        faviconView.setVisibility(View.VISIBLE);
                        ImageLoader.load(faviconView, favicon);
                    }
                }

            }
        } else {
            this.iconView.setVisibility(View.GONE);
        }

        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getActions() != null) {
            ArrayList actions = msgMeta.getDisplayCard().getActions();
            // Drop the client actions that are not registered with the SDK
            for (int i = 0; i < actions.size(); i++) {
                Hashtable action = (Hashtable) actions.get(i);
                if (action != null) {
                    String type = ChatUtils.toStringOrEmpty(action.get("type"));
                    if ("client_action".equalsIgnoreCase(type)) {
                        String clientName = ChatUtils.toStringOrEmpty(action.get("clientaction_name"));
                        List<String> internalActionNames = ChatSdk.ActionRegistry.getActionNames();
                        if (!internalActionNames.contains(clientName)) {
                            // Stepping i back re-checks the element that slid into the freed slot;
                            // removing index 1 of [a, b, c] moves c to index 1, which is then
                            // tested next.
                            actions.remove(i);
                            i--;
                        }
                    }
                }
            }

            // A card whose actions were all dropped shows no actions area.
            if (actions.size() > 0) {
                actionsContainer.setVisibility(View.VISIBLE);
                actionsList.setLayoutManager(layoutManager);
                // A fresh adapter on each bind, so every row runs its cache lookup again against
                // the stored actions.
                adapter = new CardActionsAdapter(actions, msgMeta.getDisplayCard(), message);
                actionsList.setAdapter(adapter);
            } else {
                actionsContainer.setVisibility(View.GONE);
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
        }

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // An image wins over video here too; the video link opens only when there is
                    // no image and mediaType is "video". If mediaType is not "images", this needs
                    // the message's meta and display card to be non-null at click time.
                    if (mediaType.equalsIgnoreCase("images") || message.getMsgMeta().getDisplayCard().getImage() != null) {
                        listener.onImageClick(message);
                    } else if (mediaType.equalsIgnoreCase("video")) {
                        ChatUtils.openUrl(videoUrl);
                    }
                }
            }
        });
    }

    public void clearImage() {
        this.iconView.setImageDrawable(null);
    }

    /**
     * Lists a card's actions; it also listens to the countdowns it starts, and its saveAndNotify
     * method is what ActionCallback calls with a handler's result.
     */
    public class CardActionsAdapter extends RecyclerView.Adapter<CardActionsAdapter.ActionViewHolder> implements LoaderTimerListener {
        private ArrayList items;
        private DisplayCard card;
        /**
         * Last timer found or started in onBindViewHolder, shared by all rows of this adapter.
         */
        private ActionTimer timer;
        StoredMessage message;
        /**
         * Lets ActionClickListener reach the enclosing holder and its current adapter field.
         */
        final RichCardViewHolder holder = RichCardViewHolder.this;

        CardActionsAdapter(ArrayList actions, DisplayCard card, StoredMessage message) {
            this.items = actions;
            this.card = card;
            this.message = message;
        }

        /**
         * Cache entries are one-key Hashtables. A Message2 matches an action when its clientActionName,
         * actionLabel and actionName equal the action's client action name, label and action name. The first
         * match found under key action.messageId is replaced by entry; with no match the cache is left
         * unchanged.
         */
        private void replaceCacheEntry(Hashtable entry, Message2 action) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            if (cache != null) {
                for (int i = 0; i < cache.size(); i++) {
                    Hashtable cachedEntry = cache.get(i);
                    if (cachedEntry != null) {
                        Message2 cachedAction = (Message2) cachedEntry.get(action.messageId);
                        if (cachedAction != null && cachedAction.clientActionName.equals(action.clientActionName) && cachedAction.actionLabel.equals(action.actionLabel) && cachedAction.actionName.equals(action.actionName)) {
                            // Removing and then appending moves the replaced entry to the end of
                            // the list; the break stops the loop before the shifted indices
                            // matter.
                            cache.remove(i);
                            cache.add(entry);
                            ActionCache.saveActions(cache);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Stores the handler's result (status "success" or "failure", with optional statusText)
         * with timestamp 0, so no countdown restarts. The entry replaces the pending one written
         * on click; if that pending entry is gone, nothing is stored.
         */
        final void saveAndNotify(StoredMessage message, ActionData actionData, String status, String footer) {
            Message2 action = new Message2(message.getMsgId(), actionData.id, actionData.name, actionData.label, actionData.clientActionName, false, status, footer, 0L, null);
            Hashtable entry = new Hashtable();
            entry.put(message.getMsgId(), action);
            // false: the pending entry is replaced, not just removed.
            updateCache(entry, message, actionData.name, actionData.label, actionData.clientActionName, false);
            // Refreshes the holder's current adapter field, not necessarily this instance.
            adapter.notifyDataSetChanged();
        }

        /**
         * Same matching as replaceCacheEntry, keyed by the message id: name is compared with actionName,
         * label with actionLabel and actionName with clientActionName. With remove set, the match is only removed;
         * otherwise entry takes its place at the end of the list.
         */
        private void updateCache(Hashtable entry, StoredMessage message, String name, String label, String actionName, boolean remove) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            // Unlike replaceCacheEntry, this needs ActionCache.getActions to return a list.
            for (int i = 0; i < cache.size(); i++) {
                Hashtable cachedEntry = cache.get(i);
                if (cachedEntry != null) {
                    Message2 cachedAction = (Message2) cachedEntry.get(message.getMsgId());
                    if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                        // Cancelling the old entry's countdown keeps its onFinish from later
                        // overwriting this result with a timeout.
                        if (cachedAction.timer != null) cachedAction.timer.cancel();
                        cache.remove(i);
                        if (!remove) {
                            cache.add(entry);
                        }
                        ActionCache.saveActions(cache);
                        break;
                    }
                }
            }
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.cardActionItem, parent, false);
            return new ActionViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if (this.items == null) {
                return 0;
            } else {
                return this.items.size();
            }
        }

        /**
         * The countdown ran out before a result arrived. The entry gets status "timeout" and statusText
         * "Timeout", which onBindViewHolder shows as the localized timeout text in red. Timestamp
         * 0 keeps the timer from being resumed.
         */
        @Override
        public void onFinish(Message2 action) {
            action.pending = false;
            action.status = "timeout";
            action.statusText = "Timeout";
            action.timestamp = 0;
            Hashtable entry = new Hashtable();
            entry.put(action.messageId, action);
            replaceCacheEntry(entry, action);
            // Refreshes through the holder's adapter field, so the row rebinds and shows the
            // timeout.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTick(int secondsLeft) {

        }

        // Seconds left before a pending action started at the given time runs out
        public int remainingSeconds(long timeStamp) {
            // The "timeout" preference is in milliseconds, 30000 by default, giving 30 seconds.
            // Example: an action started 12.4 s ago gives 30 - 12 = 18 seconds left. Past the
            // timeout the result goes negative, and a timestamp of 0 gives 0.
            int actionTimeout = (int) AppUtils.getPreferences().getLong("timeout", 30000L) / 1000;
            int remainingSeconds = 0;
            if (timeStamp > 0) {
                long now = Clock.now();
                remainingSeconds = (actionTimeout) - (int) ((now - timeStamp) / 1000);
            }
            return remainingSeconds;
        }

        @Override
        public void onBindViewHolder(final ActionViewHolder holder, int position) {
            try {
                // Each item is a Hashtable with label, name and type, plus link for url actions
                // and clientaction_name for client actions.
                Hashtable actionItem = (Hashtable) items.get(position);
                String label = (String) actionItem.get("label");
                String name = (String) actionItem.get("name");
                String actionType = (String) actionItem.get("type");
                final StoredMessage message = this.message;
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ColorUtils.getColor(holder.labelView.getContext(), AttrIds.accentColor));
                // Resets the row to a plain accent-coloured label before any cache state is
                // applied, because rows are recycled.
                holder.progressBar.setVisibility(View.GONE);

                // A null type throws here, and the catch below logs it.
                if (actionType.equalsIgnoreCase("url")) {
                    final String link = (String) actionItem.get("link");
                    holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (actionType.equalsIgnoreCase("client_action")) {
                    String clientName = (String) actionItem.get("clientaction_name");
                    Message2 actionFromCache = null;
                    // Looks for the first cache entry under this message id whose client name,
                    // label and name match; the loop breaks once it is handled.
                    ArrayList<Hashtable> cache = ActionCache.getActions();
                    if (cache != null && cache.size() > 0) {
                        for (int i = 0; i < cache.size(); i++) {
                            Hashtable cachedEntry = cache.get(i);

                            if (cachedEntry != null) {
                                Message2 cachedAction = (Message2) cachedEntry.get(message.getMsgId());
                                int remaining = 0;
                                if (cachedAction != null && cachedAction.clientActionName.equals(clientName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                                    // timer carries the timer stored with the entry. It is
                                    // cancelled before a new one starts, so two timers cannot both
                                    // call onFinish for one action.
                                    timer = cachedAction.timer;
                                    actionFromCache = cachedAction;
                                    if (cachedAction.timestamp != 0) {
                                        remaining = remainingSeconds(cachedAction.timestamp);
                                    }
                                    // Resume the countdown of an action that is still pending
                                    if (remaining != 0) {
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        // remaining seconds become milliseconds, with a tick every
                                        // second.
                                        timer = new ActionTimer(remaining * 1000, 1000, actionFromCache);
                                        timer.setListener(this);
                                        timer.start();
                                        cachedAction.timer = timer;
                                    }
                                    // A non-null status means a result (success, failure or
                                    // timeout). A null status means the action is still pending,
                                    // shown as a progress bar.
                                    if (cachedAction.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);
                                        if (cachedAction.statusText != null) {
                                            // "Timeout" comes from onFinish and is shown as
                                            // localized text; other handler texts are shown as
                                            // given.
                                            if (cachedAction.statusText.equalsIgnoreCase("Timeout")) {
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(StringRes.actionTimeoutText));
                                            } else {
                                                holder.labelView.setText(cachedAction.statusText);
                                            }
                                            // Colour is set only when there is status text, so a
                                            // result with null text keeps the original label in
                                            // accent colour.
                                            if (cachedAction.status.equalsIgnoreCase("success")) {
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (cachedAction.status.equalsIgnoreCase("failure") || cachedAction.status.equalsIgnoreCase("timeout")) {
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }
                                        // With remove set, updateCache only removes the matching
                                        // entry. The result is therefore shown on this bind and
                                        // then dropped from the cache.
                                        Message2 action = new Message2(message.getMsgId(), message.getMsgId(), name, label, clientName, false, null, null, 0, (remaining != 0) ? timer : null);
                                        Hashtable entry = new Hashtable();
                                        entry.put(message.getMsgId(), action);
                                        updateCache(entry, message, name, label, clientName, true);
                                        break;
                                    } else {
                                        // A pending entry swaps the label for a spinner until a
                                        // result or timeout arrives.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                        break;
                                    }
                                } else {
                                    // Entries that do not match keep the spinner hidden; a later
                                    // match in the loop can still show it.
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Set for every client-action row, even while pending; ActionClickListener
                    // ignores taps while a matching entry is cached, so once the result has been
                    // shown and removed, a tap starts the action again.
                    holder.actionContainer.setOnClickListener(new ActionClickListener(this, message, clientName, label, name));
                }

                // The last row has no divider below it.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout actionContainer;
            private TextView labelView;
            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                this.actionContainer = itemView.findViewById(ViewIds.actionItemContainer);
                this.labelView = itemView.findViewById(ViewIds.actionItemLabel);
                this.labelView.setTypeface(AppUtils.getBoldTypeface());
                this.divider = itemView.findViewById(ViewIds.actionItemDivider);
                this.progressBar = itemView.findViewById(ViewIds.actionItemProgress);
            }
        }
    }
}
