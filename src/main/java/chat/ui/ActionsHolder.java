/*
 * Renders a chat message as a card holding a title, an optional image, a list of links and a list
 * of action rows, all read from the message's display card. bind hides both lists first and shows
 * each only when it has entries, after removing client actions whose names are not registered in
 * ChatSdk.ActionRegistry. Link rows and url actions open their address, while client actions are
 * handed to the registered handler. Client-action state lives in ActionCache rather than in the
 * views: a tap saves a pending entry, the handler callback or the timer's onFinish writes a
 * result, and the next bind shows that result once and then removes the entry.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

import app.listeners.ItemClickListener2;
import app.chat.ActionData;
import app.chat.AttrIds;
import app.chat.ChatSdk;
import app.chat.DrawableIds;
import app.chat.LayoutRes;
import app.chat.Message2;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.chat3.ConversationAdapter;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.cache.ActionCache;
import app.cache.ActionTimer;
import app.common.AppUtils;
import app.util.Clock;
import app.image.ImageLoader;

/**
 * View holder whose constructor finds and tints the views once, while bind fills them for each
 * message it is recycled onto.
 */
public class ActionsHolder extends MessageViewHolder {
    private ImageView iconView;
    private LinearLayout iconContainer;
    /**
     * Package-visible and replaced on every bind that shows actions; callbacks refresh through
     * this field, so they refresh whichever adapter is attached at that moment rather than the one
     * that issued them.
     */
    ClientActionAdapter clientActionAdapter;
    private TextView titleView;
    private RecyclerView linkList;
    private LinearLayoutManager linkLayoutManager;
    private LinearLayout actionsContainer;
    private LinearLayout actionRow;
    private RecyclerView actionList;
    private LinearLayoutManager actionLayoutManager;
    private LinearLayout footerRow;
    private LinearLayout container;
    /**
     * Receives image taps together with the bound message.
     */
    private ItemClickListener2 actionListener;

    public ActionsHolder(View v, boolean isSender, ItemClickListener2 actionListener) {
        super(v, isSender);
        this.actionListener = actionListener;
        this.container = v.findViewById(ViewIds.actionsCardLayout);
        // The card takes the full bubble width supplied by MessageViewHolder, with its height
        // following the content.
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(this.getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        this.iconContainer = v.findViewById(ViewIds.messageLayout);
        this.iconContainer.setBackground(this.iconContainer.getContext().getResources().getDrawable(DrawableIds.roundedBackground));
        // SRC_ATOP keeps the rounded drawable's shape and paints it in the theme's card color; the
        // same pattern tints each container below.
        this.iconContainer.getBackground().setColorFilter(ColorUtils.getColor(this.iconContainer.getContext(), AttrIds.cardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.iconView = v.findViewById(ViewIds.cardImage);
        this.titleView = v.findViewById(ViewIds.cardText);
        this.titleView.setTypeface(AppUtils.getRegularTypeface());
        this.enableLinkMovement(this.titleView);
        this.linkList = v.findViewById(ViewIds.linksList);
        // Only tints the existing background, so the layout must give this list one; unlike the
        // containers, none is set here.
        this.linkList.getBackground().setColorFilter(ColorUtils.getColor(this.linkList.getContext(), AttrIds.listBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        // Each list gets its own layout manager, created once and reused on every bind, since one
        // manager cannot serve two RecyclerViews.
        this.linkLayoutManager = new LinearLayoutManager(this.linkList.getContext());
        this.actionsContainer = v.findViewById(ViewIds.actionsLayout);
        this.actionsContainer.setBackground(this.actionsContainer.getContext().getResources().getDrawable(DrawableIds.roundedBackground));
        this.actionsContainer.getBackground().setColorFilter(ColorUtils.getColor(this.actionsContainer.getContext(), AttrIds.cardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionRow = v.findViewById(ViewIds.actionsInnerLayout);
        this.actionRow.getBackground().setColorFilter(ColorUtils.getColor(this.actionRow.getContext(), AttrIds.cardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionList = v.findViewById(ViewIds.actionsList);
        this.actionList.getBackground().setColorFilter(ColorUtils.getColor(this.actionList.getContext(), AttrIds.listBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionLayoutManager = new LinearLayoutManager(this.actionList.getContext());
        this.footerRow = v.findViewById(ViewIds.footerLayout);
        this.footerRow.setBackground(this.footerRow.getContext().getResources().getDrawable(DrawableIds.roundedBackground));
        this.footerRow.getBackground().setColorFilter(ColorUtils.getColor(this.footerRow.getContext(), AttrIds.cardBackgroundColor), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void bind(ChatSession session, final StoredMessage item, boolean isLatest) {
        super.bind(session, item, isLatest);
        ConversationAdapter.bindLinkifiedText(this.titleView, item.getText(), this.isSender);
        ChatMessage2 msgMeta = item.getMsgMeta();
        // Both lists start hidden on each bind because the holder is recycled; without this a
        // previous message's links or actions would stay visible.
        this.linkList.setVisibility(View.GONE);
        this.actionsContainer.setVisibility(View.GONE);
        if (msgMeta != null && msgMeta.getDisplayCard() != null) {
            ArrayList links = msgMeta.getDisplayCard().getLinks();
            // A null or empty link list leaves the list hidden; otherwise a fresh LinkAdapter is
            // built for this message.
            if (links != null && links.size() > 0) {
                this.linkList.setVisibility(View.VISIBLE);
                this.linkList.setLayoutManager(this.linkLayoutManager);
                LinkAdapter adapter = new LinkAdapter(links);
                this.linkList.setAdapter(adapter);
            }

            // Without an actions list the actions container stays hidden from the reset above.
            if (msgMeta.getDisplayCard().getActions() != null) {
                ArrayList actions = msgMeta.getDisplayCard().getActions();

                // Drop client actions that are not registered
                for (int i = 0; i < actions.size(); ++i) {
                    Hashtable action = (Hashtable) actions.get(i);
                    // Null entries and anything not typed client_action, compared ignoring case,
                    // are kept.
                    if (action != null && "client_action".equalsIgnoreCase(ChatUtils.asString(action.get("type")))) {
                        String actionName = ChatUtils.asString(action.get("clientaction_name"));
                        if (!ChatSdk.ActionRegistry.getActionNames().contains(actionName)) {
                            // Stepping i back keeps the scan on the element that shifted into slot
                            // i. Example: for [url, unregistered, registered], index 1 is removed,
                            // i returns to 0, and the next pass checks the registered action now
                            // at index 1.
                            actions.remove(i);
                            --i;
                        }
                    }
                }

                // If the filter removed every action, the container is hidden.
                if (actions.size() > 0) {
                    this.actionsContainer.setVisibility(View.VISIBLE);
                    this.actionList.setLayoutManager(this.actionLayoutManager);
                    this.clientActionAdapter = new ClientActionAdapter(actions, msgMeta.getDisplayCard(), item);
                    this.actionList.setAdapter(this.clientActionAdapter);
                } else {
                    this.actionsContainer.setVisibility(View.GONE);
                }
            }
        }

        // The image is shown only when the card names one; otherwise the view is hidden so a
        // recycled image does not linger.
        if (msgMeta != null && msgMeta.getDisplayCard() != null && msgMeta.getDisplayCard().getImage() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, msgMeta.getDisplayCard().getImage(), 12.0F);
        } else {
            this.iconView.setVisibility(View.GONE);
        }

        // The listener is set even when the image is hidden and reports the message bound in this
        // call.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onImageClick(item);
            }
        });
    }

    /**
     * Rows for the card's links, each a Hashtable read for "text", "url" and "icon".
     */
    public class LinkAdapter extends RecyclerView.Adapter<ActionsHolder.LinkAdapter.LinkHolder> {
        private ArrayList items;

        LinkAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public void onBindViewHolder(ActionsHolder.LinkAdapter.LinkHolder holder, int position) {
            Hashtable item = (Hashtable) this.items.get(position);
            final String label = (String) item.get("text");
            final String link = (String) item.get("url");
            String icon = (String) item.get("icon");
            // A blank or whitespace-only text falls back to the url, so text "  " with a url set
            // shows the url.
            if (label != null && label.trim().length() > 0) {
                holder.label.setText(label);
            } else {
                holder.label.setText(link);
            }

            // With no icon the default link drawable is used, tinted with the theme's link icon
            // color.
            if (icon != null) {
                ImageLoader.load(holder.icon, icon);
            } else {
                holder.icon.setImageDrawable(holder.icon.getContext().getResources().getDrawable(DrawableIds.linkIcon));
                holder.icon.setColorFilter(ColorUtils.getColor(holder.icon.getContext(), AttrIds.linkIconColor));
            }

            if (link != null) {
                holder.container.setOnClickListener(view -> {
                    openLink(holder, link, view);
                });
            } else {
                // Clearing the listener keeps a recycled row from opening the previous item's
                // link.
                holder.container.setOnClickListener(null);
            }

            // Only the last row hides its divider, so dividers appear between rows and not below
            // the final one.
            int last = this.getItemCount() - 1;
            if (position == last) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ActionsHolder.LinkAdapter.LinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActionsHolder.LinkAdapter.LinkHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.linkItem, parent, false));
        }

        /**
         * The holder and view are not used; the url goes straight to ChatUtils.openUrl.
         */
        private void openLink(ActionsHolder.LinkAdapter.LinkHolder holder, String link, View view) {
            ChatUtils.openUrl(link);
        }

        class LinkHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private ImageView icon;
            private TextView label;
            private View divider;

            LinkHolder(View v) {
                super(v);
                this.container = v.findViewById(ViewIds.linkItemLayout);
                this.icon = v.findViewById(ViewIds.linkItemIcon);
                this.label = v.findViewById(ViewIds.linkItemText);
                this.label.setTypeface(AppUtils.getMediumTypeface());
                this.divider = v.findViewById(ViewIds.linkItemDivider);
            }
        }
    }

    /**
     * Rows for a card's actions. Url actions open their link. Client actions go to the registered
     * handler, and their state lives in ActionCache as one-entry tables keyed by message id. A
     * cached Message2 belongs to a row when clientActionName equals the client action name, actionLabel equals
     * the label and actionName equals the row's "name" value.
     */
    public class ClientActionAdapter extends RecyclerView.Adapter<ActionsHolder.ClientActionAdapter.ClientActionHolder> implements LoaderTimerListener {
        private ChatMessage2.DisplayCard card;
        private ArrayList items;
        /**
         * Shared by all rows: holds the timer of the most recently bound matching entry, or one
         * just started for it.
         */
        private ActionTimer timer;
        /**
         * The message whose id keys every cache entry this adapter reads or writes.
         */
        StoredMessage message;

        ClientActionAdapter(ArrayList items, ChatMessage2.DisplayCard card, StoredMessage message) {
            this.items = items;
            this.card = card;
            this.message = message;
        }

        /**
         * Replaces the first cached entry whose Message2 under action.messageId matches action on
         * clientActionName, actionLabel and actionName. The replacement is appended at the end of the list instead of
         * taking the old position. Nothing is saved when no entry matches.
         */
        private void updateStoredEntry(Hashtable entry, Message2 action) {
            ArrayList list = ActionCache.getActions();
            if (list != null) {
                for (int i = 0; i < list.size(); ++i) {
                    Hashtable cachedEntry = (Hashtable) list.get(i);
                    if (cachedEntry != null) {
                        Message2 cachedAction = (Message2) cachedEntry.get(action.messageId);
                        if (cachedAction != null && cachedAction.clientActionName.equals(action.clientActionName) && cachedAction.actionLabel.equals(action.actionLabel) && cachedAction.actionName.equals(action.actionName)) {
                            // Because the loop stops right after removing, the index shift caused
                            // by the removal never skips an entry.
                            list.remove(i);
                            list.add(entry);
                            ActionCache.saveActions(list);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Called from the handler's callbacks. It builds a finished result (not pending, timestamp
         * 0, no timer) holding the status and optional message, and saveEntry swaps it in for the
         * matching pending entry; if that entry is already gone nothing is saved. The refresh then
         * lets bind show the result.
         */
        final void recordResult(StoredMessage chatItem, ActionData actionData, String status, String footer) {
            Message2 result = new Message2(chatItem.getMsgId(), actionData.id, actionData.name, actionData.label, actionData.clientActionName, false, status, footer, 0L, null);
            Hashtable entry = new Hashtable();
            entry.put(chatItem.getMsgId(), result);
            this.saveEntry(entry, chatItem, actionData.name, actionData.label, actionData.clientActionName, false);
            if (ActionsHolder.this.clientActionAdapter != null) {
                ActionsHolder.this.clientActionAdapter.notifyDataSetChanged();
            }

        }

        /**
         * Removes the first entry for this message that matches on clientActionName == actionName, actionLabel ==
         * label and actionName == name. Unless isRemove is set, entry is appended at the end. The list is
         * saved only when a match was found.
         */
        private void saveEntry(Hashtable entry, StoredMessage chatItem, String name, String label, String actionName, boolean isRemove) {
            ArrayList list = ActionCache.getActions();

            for (int i = 0; i < list.size(); ++i) {
                Hashtable cachedEntry = (Hashtable) list.get(i);
                if (cachedEntry != null) {
                    Message2 cachedAction = (Message2) cachedEntry.get(chatItem.getMsgId());
                    if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                        // Cancelling the pending countdown here stops its onFinish from later
                        // overwriting a success or failure with a timeout.
                        if (cachedAction.timer != null) cachedAction.timer.cancel();
                        list.remove(i);
                        if (!isRemove) {
                            list.add(entry);
                        }

                        ActionCache.saveActions(list);
                        break;
                    }
                }
            }

        }

        @Override
        public ActionsHolder.ClientActionAdapter.ClientActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActionsHolder.ClientActionAdapter.ClientActionHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.actionItem, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.items == null ? 0 : this.items.size();
        }

        /**
         * Timer expiry for a still-pending action: it is marked finished with status "timeout",
         * and the zero timestamp keeps the next bind from starting another countdown.
         * updateStoredEntry swaps it in without cancelling any timer, since the one calling here
         * has already run out.
         */
        @Override
        public void onFinish(Message2 action) {
            action.pending = false;
            action.status = "timeout";
            action.statusText = "Timeout";
            action.timestamp = 0L;
            Hashtable entry = new Hashtable();
            entry.put(action.messageId, action);
            this.updateStoredEntry(entry, action);
            if (ActionsHolder.this.clientActionAdapter != null) {
                ActionsHolder.this.clientActionAdapter.notifyDataSetChanged();
            }

        }

        @Override
        public void onTick(int secondsLeft) {
        }

        /**
         * Returns the seconds left in the countdown, measured from the timestamp saved at tap
         * time. The limit comes from the "timeout" preference in milliseconds, default 30000, so
         * 30 seconds; the int cast applies before the division. Example: a tap 12,500 ms ago gives
         * 12 elapsed seconds after truncation and 18 left. A zero timestamp returns 0, which the
         * caller treats as no countdown.
         */
        public int remainingSeconds(long timestamp) {
            int timeout = (int) AppUtils.getPreferences().getLong("timeout", 30000L) / 1000;
            int remainingTimeout = 0;
            if (timestamp > 0L) {
                long now = Clock.now();
                long delta = now - timestamp;
                int elapsedSeconds = (int) (delta / 1000L);
                remainingTimeout = timeout - elapsedSeconds;
            }

            return remainingTimeout;
        }

        @Override
        public void onBindViewHolder(ActionsHolder.ClientActionAdapter.ClientActionHolder holder, int position) {
            try {
                // Each row is a Hashtable read for "label", "name", "type", and "link" or
                // "clientaction_name"; any exception while binding, such as from a row without
                // "type", is caught and logged at the end.
                Hashtable action = (Hashtable) this.items.get(position);
                final String label = (String) action.get("label");
                final String name = (String) action.get("name");
                final String type = (String) action.get("type");
                final StoredMessage chatItem = this.message;
                // The row is reset to its plain label because the holder is recycled; cached state
                // below may switch it to a progress bar or a result.
                holder.label.setText(label);
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setTextColor(ColorUtils.getColor(holder.label.getContext(), AttrIds.actionTextColor));
                holder.progress.setVisibility(View.GONE);
                if (type.equalsIgnoreCase("url")) {
                    String link = (String) action.get("link");
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    // Records whether this bind started a new timer.
                    boolean timerStarted = false;
                    int timeout = 0;
                    String actionName = (String) action.get("clientaction_name");
                    // Scans for the first cached entry keyed by this message's id that matches the
                    // row on client action name, label and name.
                    ArrayList list = ActionCache.getActions();
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); ++i) {
                            Hashtable cachedEntry = (Hashtable) list.get(i);
                            if (cachedEntry != null) {
                                Message2 cachedAction = (Message2) cachedEntry.get(chatItem.getMsgId());
                                if (cachedAction == null || !cachedAction.clientActionName.equals(actionName) || !cachedAction.actionLabel.equals(label) || !cachedAction.actionName.equals(name)) {
                                    holder.progress.setVisibility(View.GONE);
                                    continue;
                                }

                                // Adopts the cached timer, which may be null, so the shared field
                                // points at this action's countdown.
                                this.timer = cachedAction.timer;
                                if (cachedAction.timestamp != 0L) {
                                    timeout = this.remainingSeconds(cachedAction.timestamp);
                                    // A nonzero timestamp means a pending action with a start
                                    // time. Any old timer is cancelled before a new one starts for
                                    // the remaining seconds, so repeated binds leave only one
                                    // countdown to fire onFinish. Example: 18 seconds left starts
                                    // an ActionTimer of 18000 ms ticking every 1000 ms.
                                    if (timeout != 0) {
                                        if (this.timer != null) {
                                            this.timer.cancel();
                                        }

                                        // Resume the countdown of an action that is still pending
                                        this.timer = new ActionTimer(timeout * 1000, 1000L, cachedAction);
                                        this.timer.setListener(this);
                                        this.timer.start();
                                        // Keeping the timer on the cached action lets saveEntry
                                        // cancel it when a result arrives.
                                        cachedAction.timer = this.timer;
                                        timerStarted = true;
                                    }
                                }

                                // A non-null status means the action has a result. The statusText is
                                // shown, with a stored "Timeout" mapped to the localized string.
                                // The entry is then removed from the cache because isRemove is
                                // true, so later binds show the plain label again.
                                if (cachedAction.status != null) {
                                    holder.label.setVisibility(View.VISIBLE);
                                    if (cachedAction.statusText != null) {
                                        if (cachedAction.statusText.equalsIgnoreCase("Timeout")) {
                                            holder.label.setText(holder.label.getContext().getResources().getString(StringRes.actionTimeout));
                                        } else {
                                            holder.label.setText(cachedAction.statusText);
                                        }

                                        if (cachedAction.status.equalsIgnoreCase("success")) {
                                            holder.label.setTextColor(Color.GREEN);
                                        } else if (cachedAction.status.equalsIgnoreCase("failure") || cachedAction.status.equalsIgnoreCase("timeout")) {
                                            holder.label.setTextColor(Color.RED);
                                        }
                                    }

                                    Message2 replacement = new Message2(chatItem.getMsgId(), chatItem.getMsgId(), name, label, actionName, false, null, null, 0L, timerStarted ? this.timer : null);
                                    Hashtable entry = new Hashtable();
                                    entry.put(chatItem.getMsgId(), replacement);
                                    this.saveEntry(entry, chatItem, name, label, actionName, true);
                                    // Only the first matching entry is used.
                                    break;
                                }

                                // A match without a status is still pending, so the label gives
                                // way to a progress bar.
                                holder.progress.setVisibility(View.VISIBLE);
                                holder.label.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }

                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList list = ActionCache.getActions();
                            // isNew turns false when any matching entry exists, pending or holding
                            // an unshown result, so repeated taps do not call the handler twice.
                            boolean isNew = true;
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); ++i) {
                                    Hashtable cachedEntry = (Hashtable) list.get(i);
                                    if (cachedEntry != null) {
                                        Message2 cachedAction = (Message2) cachedEntry.get(chatItem.getMsgId());
                                        if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                                            isNew = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The handler is called only when one is set and the action name is
                            // still registered.
                            if (isNew && ChatSdk.ActionRegistry.getActionHandler() != null && ChatSdk.ActionRegistry.getActionNames().contains(actionName)) {
                                // The pending entry stores the tap time and no timer; the refresh
                                // below rebinds the row, finds this timestamp and starts the
                                // countdown through remainingSeconds.
                                Message2 pendingAction = new Message2(chatItem.getMsgId(), chatItem.getMsgId(), name, label, actionName, true, null, null, Clock.now(), null);
                                // The cache may return null when nothing is stored yet.
                                if (list == null) {
                                    list = new ArrayList();
                                }

                                Hashtable entry = new Hashtable();
                                entry.put(chatItem.getMsgId(), pendingAction);
                                list.add(entry);
                                ActionCache.saveActions(list);
                                final ActionData actionData = new ActionData(null, name, label, actionName);

                                try {
                                    // Each callback, with or without a message, goes through
                                    // recordResult with "success" or "failure".
                                    ChatSdk.ActionRegistry.getActionHandler().handleCustomAction(actionData, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            recordResult(chatItem, actionData, "success", null);
                                        }

                                        @Override
                                        public void onSuccess(String message) {
                                            recordResult(chatItem, actionData, "success", message);
                                        }

                                        @Override
                                        public void onFailure() {
                                            recordResult(chatItem, actionData, "failure", null);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            recordResult(chatItem, actionData, "failure", message);
                                        }
                                    });
                                    if (ActionsHolder.this.clientActionAdapter != null) {
                                        ActionsHolder.this.clientActionAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception exception) {
                                    ChatUtils.logException(exception);
                                }
                            }
                        }
                    });
                }

                // Dividers separate rows; the last row has none.
                if (position == this.getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception exception) {
                ChatUtils.logException(exception);
            }

        }

        /**
         * Row views where the label and progress bar take turns: the label for idle or finished
         * actions, the bar while pending.
         */
        class ClientActionHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView label;
            private View divider;
            private ProgressBar progress;

            ClientActionHolder(View v) {
                super(v);
                this.container = v.findViewById(ViewIds.actionItemLayout);
                this.label = v.findViewById(ViewIds.actionItemText);
                this.label.setTypeface(AppUtils.getMediumTypeface());
                this.divider = v.findViewById(ViewIds.actionItemDivider);
                this.progress = v.findViewById(ViewIds.actionItemProgress);
            }
        }
    }
}
