/*
 * Renders a chat card message with a title, an optional description, an optional list of articles,
 * an optional image and optional action buttons. bind fills each part from the message's display
 * card and builds one ArticleAdapter and one ClientActionAdapter per call. The state of each
 * "client_action" button lives in the shared ActionCache list, where each element is a one-key
 * Hashtable from a message id to a Message2. ClientActionClickListener adds a pending entry, and
 * the handler's callback or an ActionTimer countdown replaces it with a result. The next bind
 * shows that result and then drops the entry.
 */
package chat.ui;

import android.content.Intent;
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
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import app.cache.ActionCache;
import app.cache.ActionTimer;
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
import app.dialcode.LinkUtils;
import app.image.ImageLoader;
import app.listeners.ItemClickListener2;
import app.model.ChatMessage2;
import app.model.ChatSession;
import app.model.StoredMessage;
import app.common.AppUtils;
import app.util.Clock;

public class ArticleCardHolder extends MessageViewHolder {
    private LinearLayout container;
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private LinearLayout articlesWrapper;
    private TextView footerView;
    private RecyclerView articlesList;
    private LinearLayoutManager articlesLayoutManager;
    private LinearLayout actionsContainer;
    private RecyclerView actionsList;
    private LinearLayoutManager actionsLayoutManager;
    private ItemClickListener2 actionListener;
    /**
     * Set by each bind that has actions, and null before that. onFinish, recordResult and the
     * click listener all notify through this field, so they refresh the adapter from the most
     * recent bind.
     */
    ClientActionAdapter clientAdapter;

    public ArticleCardHolder(View view, boolean isSender, ItemClickListener2 listener) {
        super(view, isSender);
        this.actionListener = listener;
        this.container = view.findViewById(ViewIds.card_container);
        // The card is always as wide as a bubble, whatever its content.
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        this.iconView = view.findViewById(ViewIds.card_image);
        this.titleView = this.container.findViewById(ViewIds.message_text);
        this.titleView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(this.titleView);

        this.bodyView = view.findViewById(ViewIds.card_description);
        this.bodyView.setTypeface(AppUtils.getMediumTypeface());

        this.articlesWrapper = view.findViewById(ViewIds.articles_layout);

        this.footerView = view.findViewById(ViewIds.articles_label);
        this.footerView.setTypeface(AppUtils.getRegularTypeface());

        this.articlesList = view.findViewById(ViewIds.articles_list);
        // Each list gets its own layout manager, created once here and reused on every bind,
        // because one LayoutManager can be attached to only one RecyclerView.
        this.articlesLayoutManager = new LinearLayoutManager(this.articlesList.getContext());

        this.actionsContainer = view.findViewById(ViewIds.actions_layout);
        this.actionsContainer.getBackground().setColorFilter(ColorUtils.getColor(this.actionsContainer.getContext(), AttrIds.cardActionsBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionsList = view.findViewById(ViewIds.actions_list);
        this.actionsList.getBackground().setColorFilter(ColorUtils.getColor(this.actionsList.getContext(), AttrIds.cardActionsBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionsLayoutManager = new LinearLayoutManager(this.actionsList.getContext());
        this.bodyView.setMovementMethod(LinkUtils.getInstance());
    }

    @Override
    public void bind(ChatSession chatSession, final StoredMessage storedMessage, boolean isLatest) {
        super.bind(chatSession, storedMessage, isLatest);
        ConversationAdapter.bindLinkifiedText(this.titleView, storedMessage.getText(), this.isSender);
        // bind dereferences the meta and its display card without checks, so both must be
        // non-null.
        final ChatMessage2 msgMeta = storedMessage.getMsgMeta();

        String description = msgMeta.getDisplayCard().getDescription();
        if (description != null) {
            this.bodyView.setVisibility(View.VISIBLE);
            // The description is unescaped before linkifying and is always styled as sender text
            // (true), unlike the title, which uses isSender.
            ConversationAdapter.bindLinkifiedText(this.bodyView, ChatUtils.unescapeText(description), true);
        } else {
            this.bodyView.setVisibility(View.GONE);
        }

        ArrayList<Hashtable> articles = msgMeta.getDisplayCard().getArticles();
        // A null or empty article list hides the whole articles section, including its label.
        if (articles != null && articles.size() > 0) {
            this.articlesWrapper.setVisibility(View.VISIBLE);
            if (msgMeta.getDisplayCard().isHideLabel()) {
                this.footerView.setVisibility(View.GONE);
            } else {
                this.footerView.setVisibility(View.VISIBLE);
            }
            this.articlesList.setLayoutManager(this.articlesLayoutManager);
            this.articlesList.setAdapter(new ArticleAdapter(articles));
        } else {
            this.articlesWrapper.setVisibility(View.GONE);
        }
        if (msgMeta.getDisplayCard().getImage() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, msgMeta.getDisplayCard().getImage(), 12.0f);
        } else {
            this.iconView.setVisibility(View.GONE);
        }

        if (msgMeta.getDisplayCard().getActions() != null) {
            ArrayList<Hashtable> actions = msgMeta.getDisplayCard().getActions();
            // drops the client actions that have no registered handler
            for (int i = 0; i < actions.size(); i++) {
                Hashtable action = actions.get(i);
                if (action != null && "client_action".equalsIgnoreCase(ChatUtils.asString(action.get("type")))) {
                    String actionName = ChatUtils.asString(action.get("clientaction_name"));
                    if (!ChatSdk.ActionRegistry.getActionNames().contains(actionName)) {
                        // After a removal the next element shifts into index i, so i is stepped
                        // back to check it. Example: with [A unregistered, B], A is removed at 0,
                        // i becomes -1, and the loop's i++ checks B at 0.
                        actions.remove(i);
                        i--;
                    }
                }
            }
            // If filtering removed every action, the actions section is hidden.
            if (actions.size() > 0) {
                this.actionsContainer.setVisibility(View.VISIBLE);
                this.actionsList.setLayoutManager(this.actionsLayoutManager);
                this.clientAdapter = new ClientActionAdapter(actions, msgMeta.getDisplayCard(), storedMessage);
                this.actionsList.setAdapter(this.clientAdapter);
            } else {
                this.actionsContainer.setVisibility(View.GONE);
            }
        } else {
            this.actionsContainer.setVisibility(View.GONE);
        }
        // The listener is replaced on each bind, so a tap reports the message bound most recently.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleCardHolder.this.actionListener.onImageClick(storedMessage);
            }
        });
    }


    /**
     * Each article is a Hashtable whose key is the article id and whose value is the title shown
     * in the row.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleHolder> {
        private ArrayList articles;

        ArticleAdapter(ArrayList articles) {
            this.articles = articles;
        }

        @Override
        public int getItemCount() {
            return this.articles == null ? 0 : this.articles.size();
        }

        @Override
        public void onBindViewHolder(ArticleHolder holder, int position) {
            final Hashtable article = (Hashtable) this.articles.get(position);
            // Only the first key the iterator yields is used. An empty map sets no text and no
            // listener on the row.
            Iterator keys = article.keySet().iterator();
            if (keys.hasNext()) {
                final String articleId = (String) keys.next();
                holder.titleView.setText((String) article.get(articleId));
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens ArticlesActivity from the card's own context and passes the key as
                        // the "article_id" extra.
                        Intent intent = new Intent(ArticleCardHolder.this.itemView.getContext(), ArticlesActivity.class);
                        intent.putExtra("article_id", articleId);
                        ArticleCardHolder.this.itemView.getContext().startActivity(intent);
                    }
                });
            }
        }


        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_card_article, parent, false));
        }


        class ArticleHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rowLayout;
            private ImageView iconView;
            private TextView titleView;

            ArticleHolder(View view) {
                super(view);
                this.rowLayout = view.findViewById(ViewIds.article_row);
                this.iconView = view.findViewById(ViewIds.article_icon);
                this.iconView.setImageDrawable(this.iconView.getContext().getResources().getDrawable(DrawableIds.ic_article));
                this.titleView = view.findViewById(ViewIds.article_title);
                this.titleView.setTypeface(AppUtils.getMediumTypeface());
                this.titleView.setTextColor(ColorUtils.getColor(this.titleView.getContext(), AttrIds.cardActionTextColor));
            }
        }
    }

    /**
     * Adapter for the card's buttons. A "url" row opens its link. A "client_action" row shows one
     * of three states from the cache entry that matches the message id, action name, label and
     * name: idle (no entry), pending (entry without a status, progress shown) or finished (status
     * set, result text shown).
     */
    public class ClientActionAdapter extends RecyclerView.Adapter<ClientActionAdapter.ClientActionHolder> implements LoaderTimerListener {
        /**
         * Reference to the enclosing holder, through which onFinish and ClientActionClickListener
         * reach its current clientAdapter.
         */
        final ArticleCardHolder cardHolder = ArticleCardHolder.this;
        private ArrayList actions;
        private ChatMessage2.DisplayCard card;
        StoredMessage message;
        /**
         * One field shared by every row of this adapter. It holds the timer of the matched entry
         * that was bound last.
         */
        private ActionTimer timer;

        ClientActionAdapter(ArrayList actions, ChatMessage2.DisplayCard card, StoredMessage message) {
            this.actions = actions;
            this.card = card;
            this.message = message;
        }

        /**
         * No per-second display. The row only changes when onFinish rewrites the entry.
         */
        @Override
        public void onTick(int secondsLeft) {
        }

        @Override
        public void onFinish(Message2 action) {
            // Marks the timed-out entry as finished. The statusText "Timeout" is what bind matches
            // to show the timeout string. The status "timeout" makes the text red, and a timestamp
            // of 0 stops bind from restarting a countdown.
            action.pending = false;
            action.status = "timeout";
            action.statusText = "Timeout";
            action.timestamp = 0;
            Hashtable entry = new Hashtable();
            entry.put(action.messageId, action);
            replaceCacheEntry(entry, action);
            // Notifies the most recent adapter of the holder, which may be a newer one than this.
            if (this.cardHolder.clientAdapter != null) {
                this.cardHolder.clientAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Replaces the first cache entry that matches under action.messageId on clientActionName, actionLabel and
         * actionName. The new map is appended to the end, so the entry's position changes. If nothing
         * matches, the cache is stored back unchanged.
         */
        private void replaceCacheEntry(Hashtable entry, Message2 action) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            if (cache != null) {
                for (int i = 0; i < cache.size(); i++) {
                    Hashtable cachedEntry = cache.get(i);
                    if (cachedEntry != null) {
                        Message2 cachedAction = (Message2) cachedEntry.get(action.messageId);
                        if (cachedAction != null && cachedAction.clientActionName.equals(action.clientActionName) && cachedAction.actionLabel.equals(action.actionLabel) && cachedAction.actionName.equals(action.actionName)) {
                            cache.remove(i);
                            cache.add(entry);
                            break;
                        }
                    }
                }
            }
            // This runs even when ActionCache.getActions() returned null, so null is stored back.
            ActionCache.saveActions(cache);
        }

        /**
         * Called from the action handler's callback with the status ("success" or "failure")
         * and the footer, the text to show, which may be null. The pending entry is then replaced so
         * the next bind shows the result.
         */
        final void recordResult(StoredMessage storedMessage, ActionData actionData, String status, String footer) {
            Hashtable entry = new Hashtable();
            entry.put(storedMessage.getMsgId(), new Message2(storedMessage.getMsgId(), actionData.id, actionData.name, actionData.label, actionData.clientActionName, false, status, footer, 0, null));
            updateCache(entry, storedMessage, actionData.name, actionData.label, actionData.clientActionName, false);
            ArticleCardHolder.this.clientAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first entry for this message whose clientActionName, actionLabel and actionName equal actionName, label
         * and name. With remove false that entry is replaced by entry. With remove true it is only
         * removed, which returns the row to the idle state.
         */
        private void updateCache(Hashtable entry, StoredMessage storedMessage, String name, String label, String actionName, boolean remove) {
            AppUtils.getPreferences();
            ArrayList<Hashtable> cache = ActionCache.getActions();
            for (int i = 0; i < cache.size(); i++) {
                Hashtable cachedEntry = cache.get(i);
                if (cachedEntry != null) {
                    Message2 cachedAction = (Message2) cachedEntry.get(storedMessage.getMsgId());
                    if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                        // The countdown is cancelled before the entry goes, so it cannot later
                        // fire onFinish and overwrite a reported result with a timeout.
                        if (cachedAction.timer != null) cachedAction.timer.cancel();
                        cache.remove(i);
                        if (!remove) {
                            cache.add(entry);
                        }
                        break;
                    }
                }
            }
            ActionCache.saveActions(cache);
        }

        @Override
        public ClientActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ClientActionHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_card_action, parent, false));
        }

        @Override
        public void onBindViewHolder(ClientActionHolder clientActionHolder, final int position) {
            // Any exception while binding a row is logged rather than thrown. This includes a
            // missing "type", which makes equalsIgnoreCase throw, and a non-String value, which
            // fails the cast.
            try {
                final Hashtable action = (Hashtable) this.actions.get(position);
                String label = (String) action.get("label");
                String name = (String) action.get("name");
                String type = (String) action.get("type");
                final StoredMessage storedMessage = this.message;
                clientActionHolder.labelView.setText(label);
                // Recycled holders may still show an earlier state, so each row is first reset to
                // idle: label visible in the card action colour, progress hidden.
                clientActionHolder.labelView.setVisibility(View.VISIBLE);
                clientActionHolder.labelView.setTextColor(ColorUtils.getColor(clientActionHolder.labelView.getContext(), AttrIds.cardActionTextColor));
                clientActionHolder.progressView.setVisibility(View.GONE);
                // The type decides the row. "url" opens its link, "client_action" reads the cache,
                // and any other type only shows the label.
                if (type.equalsIgnoreCase("url")) {
                    final String link = (String) action.get("link");
                    clientActionHolder.actionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    String actionName = (String) action.get("clientaction_name");
                    // Walks the shared cache and stops at the first entry for this message that
                    // matches all three values.
                    ArrayList<Hashtable> cache = ActionCache.getActions();
                    if (cache != null && cache.size() > 0) {
                        int j = 0;
                        while (true) {
                            if (j >= cache.size()) {
                                break;
                            }
                            Hashtable cachedEntry = cache.get(j);
                            if (cachedEntry != null) {
                                Message2 cachedAction = (Message2) cachedEntry.get(storedMessage.getMsgId());
                                // The cache stores the action name in clientActionName, the label in actionLabel
                                // and name in actionName. The same three values must be used wherever an
                                // entry is written or looked up.
                                if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                                    this.timer = cachedAction.timer;
                                    boolean timerStarted = false;
                                    // A zero timestamp means there is no countdown to resume.
                                    // Example: with the default 30000 ms timeout and a tap 12 s
                                    // ago, remaining is 18, so an 18000 ms timer is started with
                                    // 1000 ms ticks.
                                    int remaining = cachedAction.timestamp != 0 ? remainingSeconds(cachedAction.timestamp) : 0;
                                    if (remaining != 0) {
                                        timerStarted = true;
                                        if (this.timer != null) {
                                            // Any timer already held for this entry is cancelled
                                            // first, so rebinding the row does not leave two
                                            // countdowns running for one entry.
                                            this.timer.cancel();
                                        }
                                        this.timer = new ActionTimer(remaining * 1000, 1000, cachedAction);
                                        this.timer.setListener(this);
                                        this.timer.start();
                                        // The new timer is kept on the entry object so that
                                        // updateCache can cancel it when the entry is replaced or
                                        // removed.
                                        cachedAction.timer = this.timer;
                                    }
                                    // A null status means the handler has not reported yet, so the
                                    // row stays in the pending state.
                                    if (cachedAction.status != null) {
                                        clientActionHolder.labelView.setVisibility(View.VISIBLE);
                                        if (cachedAction.statusText != null) {
                                            // A timeout is shown as the localised string resource.
                                            // Any other statusText is shown as it is.
                                            if (cachedAction.statusText.equalsIgnoreCase("Timeout")) {
                                                clientActionHolder.labelView.setText(clientActionHolder.labelView.getContext().getResources().getString(StringRes.action_timeout));
                                            } else {
                                                clientActionHolder.labelView.setText(cachedAction.statusText);
                                            }
                                            // Green for "success", red for "failure" or "timeout".
                                            // With a null statusText, the label keeps the original
                                            // text and colour.
                                            if (cachedAction.status.equalsIgnoreCase("success")) {
                                                clientActionHolder.labelView.setTextColor(Color.GREEN);
                                            } else if (cachedAction.status.equalsIgnoreCase("failure") || cachedAction.status.equalsIgnoreCase("timeout")) {
                                                clientActionHolder.labelView.setTextColor(Color.RED);
                                            }
                                        }
                                        // Because updateCache is called with remove true, this
                                        // replacement is never inserted. Only the matched entry is
                                        // removed.
                                        Message2 replacement = new Message2(storedMessage.getMsgId(), storedMessage.getMsgId(), name, label, actionName, false, null, null, 0, timerStarted ? this.timer : null);
                                        Hashtable entry = new Hashtable();
                                        entry.put(storedMessage.getMsgId(), replacement);
                                        // Once a result has been shown, its entry is dropped (remove is
                                        // true). The next bind shows the plain label, and a tap
                                        // can run the action again.
                                        updateCache(entry, storedMessage, name, label, actionName, true);
                                    } else {
                                        // Pending: the spinner takes the place of the label until
                                        // the handler reports or the timer ends.
                                        clientActionHolder.progressView.setVisibility(View.VISIBLE);
                                        clientActionHolder.labelView.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                                // A non-matching entry for another action resets the spinner
                                // before the next entry is checked.
                                clientActionHolder.progressView.setVisibility(View.GONE);
                            }
                            j++;
                        }
                    }
                    // The constructor takes actionName, label and name in that order. Every
                    // client_action row gets a listener, whatever its cache state.
                    clientActionHolder.actionRow.setOnClickListener(new ClientActionClickListener(this, storedMessage, actionName, label, name));
                }
                // The divider is hidden only under the last row.
                if (position == getItemCount() - 1) {
                    clientActionHolder.dividerView.setVisibility(View.GONE);
                } else {
                    clientActionHolder.dividerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ChatUtils.logException(ex);
            }
        }

        @Override
        public int getItemCount() {
            return this.actions == null ? 0 : this.actions.size();
        }

        public int remainingSeconds(long startTime) {
            // The "timeout" preference is read in milliseconds and turned into whole seconds. The
            // default of 30000 gives 30.
            int totalSeconds = (int) AppUtils.getPreferences().getLong("timeout", 30000L) / 1000;
            // A start time of zero or less returns 0, which bind treats as no countdown.
            if (startTime > 0) {
                // The elapsed time is truncated to whole seconds. Example: 12.9 s counts as 12,
                // leaving 18 of 30.
                int spentSeconds = (int) ((Clock.now() - startTime) / 1000);
                return totalSeconds - spentSeconds;
            }
            return 0;
        }

        class ClientActionHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionRow;
            private TextView labelView;
            private View dividerView;
            private ProgressBar progressView;

            ClientActionHolder(View view) {
                super(view);
                this.actionRow = view.findViewById(ViewIds.action_row);
                this.labelView = view.findViewById(ViewIds.action_label);
                this.labelView.setTypeface(AppUtils.getRegularTypeface());
                this.dividerView = view.findViewById(ViewIds.action_divider);
                this.progressView = view.findViewById(ViewIds.action_progress);
            }
        }
    }
}
