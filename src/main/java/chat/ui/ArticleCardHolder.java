package chat.ui;

import android.content.Intent;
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

/**
 * Chat bubble for a card that has a title, an optional description, image, article list and action
 * buttons. Each bind rebuilds both inner adapters from the message's display card.
 */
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
    ClientActionAdapter clientAdapter;

    public ArticleCardHolder(View view, boolean z, ItemClickListener2 itemClickListener2) {
        super(view, z);
        this.actionListener = itemClickListener2;
        LinearLayout linearLayout = (LinearLayout) view.findViewById(ViewIds.card_container);
        this.container = linearLayout;
        // The card is fixed to the bubble width; its height follows its content.
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(getBubbleWidth(), -2));
        this.iconView = (ImageView) view.findViewById(ViewIds.card_image);
        TextView textView = (TextView) linearLayout.findViewById(ViewIds.message_text);
        this.titleView = textView;
        textView.setTypeface(AppUtils.getRegularTypeface());
        enableLinkMovement(this.titleView);

        TextView textView2 = (TextView) view.findViewById(ViewIds.card_description);
        this.bodyView = textView2;
        textView2.setTypeface(AppUtils.getMediumTypeface());

        this.articlesWrapper = (LinearLayout) view.findViewById(ViewIds.articles_layout);

        TextView textView3 = (TextView) view.findViewById(ViewIds.articles_label);
        this.footerView = textView3;
        textView3.setTypeface(AppUtils.getRegularTypeface());

        this.articlesList = (RecyclerView) view.findViewById(ViewIds.articles_list);
        this.articlesLayoutManager = new LinearLayoutManager(this.articlesList.getContext());

        this.actionsContainer = (LinearLayout) view.findViewById(ViewIds.actions_layout);
        // The actions box and its list get the same theme colour over their own backgrounds, so
        // the list does not show as a separate block inside the box.
        this.actionsContainer.getBackground().setColorFilter(ColorUtils.getColor(this.actionsContainer.getContext(), AttrIds.cardActionsBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionsList = (RecyclerView) view.findViewById(ViewIds.actions_list);
        this.actionsList.getBackground().setColorFilter(ColorUtils.getColor(this.actionsList.getContext(), AttrIds.cardActionsBackgroundColor), PorterDuff.Mode.SRC_ATOP);
        this.actionsLayoutManager = new LinearLayoutManager(this.actionsList.getContext());
        this.bodyView.setMovementMethod(LinkUtils.getInstance());
    }

    @Override
    public void bind(ChatSession chatSession, final StoredMessage storedMessage, boolean z) {
        super.bind(chatSession, storedMessage, z);
        ConversationAdapter.bindLinkifiedText(this.titleView, storedMessage.getText(), this.isSender);
        final ChatMessage2 chatMessage2 = storedMessage.getMsgMeta();

        String description = chatMessage2.getDisplayCard().getDescription();
        if (description != null) {
            this.bodyView.setVisibility(View.VISIBLE);
            // The description is always linkified as if sent by this side, unlike the title, which
            // uses isSender.
            ConversationAdapter.bindLinkifiedText(this.bodyView, ChatUtils.unescapeText(description), true);
        } else {
            this.bodyView.setVisibility(View.GONE);
        }

        ArrayList<Hashtable> articles = chatMessage2.getDisplayCard().getArticles();
        if (articles != null && articles.size() > 0) {
            this.articlesWrapper.setVisibility(View.VISIBLE);
            // With isHideLabel the article rows are still shown; only the label above them is
            // hidden.
            if (chatMessage2.getDisplayCard().isHideLabel()) {
                this.footerView.setVisibility(View.GONE);
            } else {
                this.footerView.setVisibility(View.VISIBLE);
            }
            this.articlesList.setLayoutManager(this.articlesLayoutManager);
            // A fresh adapter is set on every bind, so a recycled holder never shows the previous
            // message's articles.
            this.articlesList.setAdapter(new ArticleAdapter(articles));
        } else {
            this.articlesWrapper.setVisibility(View.GONE);
        }
        if (chatMessage2.getDisplayCard().getImage() != null) {
            this.iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(this.iconView, chatMessage2.getDisplayCard().getImage(), 12.0f);
        } else {
            this.iconView.setVisibility(View.GONE);
        }

        if (chatMessage2.getDisplayCard().getActions() != null) {
            ArrayList<Hashtable> actions = chatMessage2.getDisplayCard().getActions();
            // drops the client actions that have no registered handler
            for (int i = 0; i < actions.size(); i++) {
                Hashtable hashtable3 = actions.get(i);
                if (hashtable3 != null && "client_action".equalsIgnoreCase(ChatUtils.asString(hashtable3.get("type")))) {
                    String stringValue = ChatUtils.asString(hashtable3.get("clientaction_name"));
                    if (!ChatSdk.ActionRegistry.getActionNames().contains(stringValue)) {
                        actions.remove(i);
                        i--;
                    }
                }
            }
            // The removal above can leave the list empty, and in that case the actions box is
            // hidden as well.
            if (actions.size() > 0) {
                this.actionsContainer.setVisibility(View.VISIBLE);
                this.actionsList.setLayoutManager(this.actionsLayoutManager);
                ClientActionAdapter cardActionAdapter = new ClientActionAdapter(actions, chatMessage2.getDisplayCard(), storedMessage);
                this.clientAdapter = cardActionAdapter;
                this.actionsList.setAdapter(cardActionAdapter);
            } else {
                this.actionsContainer.setVisibility(View.GONE);
            }
        } else {
            this.actionsContainer.setVisibility(View.GONE);
        }
        // The listener is set even when the image is hidden; a GONE view receives no taps, so it
        // only acts when an image is shown.
        this.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleCardHolder.this.actionListener.onImageClick(storedMessage);
            }
        });
    }


    /**
     * Each article is a Hashtable whose first key is taken as the article id and whose value under
     * that key is the row title.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleHolder> {
        private ArrayList articles;

        ArticleAdapter(ArrayList arrayList) {
            this.articles = arrayList;
        }

        @Override
        public int getItemCount() {
            return this.articles == null ? 0 : this.articles.size();
        }

        @Override
        public void onBindViewHolder(ArticleHolder articleHolder, int i) {
            final Hashtable cardArticleHashtable = (Hashtable) this.articles.get(i);
            // Hashtable iteration order is not insertion order, so with more than one key it is
            // not fixed which one is used. An empty map binds nothing.
            Iterator keys = cardArticleHashtable.keySet().iterator();
            if (keys.hasNext()) {
                final String articleIdString = (String) keys.next();
                articleHolder.titleView.setText((String) cardArticleHashtable.get(articleIdString));
                articleHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The article id is passed as the "article_id" extra and the activity is
                        // started from the card's own context.
                        Intent intent = new Intent(ArticleCardHolder.this.itemView.getContext(), ArticlesActivity.class);
                        intent.putExtra("article_id", articleIdString);
                        ArticleCardHolder.this.itemView.getContext().startActivity(intent);
                    }
                });
            }
        }


        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ArticleHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_card_article, viewGroup, false));
        }


        class ArticleHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rowLayout;
            private ImageView iconView;
            private TextView titleView;

            ArticleHolder(View view) {
                super(view);
                this.rowLayout = (RelativeLayout) view.findViewById(ViewIds.article_row);
                this.iconView = (ImageView) view.findViewById(ViewIds.article_icon);
                this.iconView.setImageDrawable(this.iconView.getContext().getResources().getDrawable(DrawableIds.ic_article));
                this.titleView = (TextView) view.findViewById(ViewIds.article_title);
                this.titleView.setTypeface(AppUtils.getMediumTypeface());
                this.titleView.setTextColor(ColorUtils.getColor(this.titleView.getContext(), AttrIds.cardActionTextColor));
            }
        }
    }

    /**
     * Adapter for the card's buttons. A "url" row opens its link. A "client_action" row shows one
     * of three states from the cache entry that matches the message id, action name, label and
     * name: idle (no entry), pending (entry without a label, progress shown) or finished (label
     * set, result text shown).
     */
    public class ClientActionAdapter extends RecyclerView.Adapter<ClientActionAdapter.ClientActionHolder> implements LoaderTimerListener {
        final ArticleCardHolder cardHolder = ArticleCardHolder.this;
        private ArrayList actions;
        private ChatMessage2.DisplayCard group;
        StoredMessage message;
        private ActionTimer timer;

        ClientActionAdapter(ArrayList arrayList, ChatMessage2.DisplayCard displayCard, StoredMessage storedMessage) {
            this.actions = arrayList;
            this.group = displayCard;
            this.message = storedMessage;
        }

        @Override
        public void onTick(int i) {
        }

        @Override
        public void onFinish(Message2 message2) {
            // The timer has run out. The entry is marked as a timeout so the next bind shows the
            // localized timeout text in the failure colour.
            message2.pending = false;
            message2.status = "timeout";
            message2.statusText = "Timeout";
            // Zero stops the next bind from computing a remaining time and starting another
            // countdown.
            message2.timestamp = 0;
            Hashtable hashtable = new Hashtable();
            hashtable.put(message2.messageId, message2);
            replaceCacheEntry(hashtable, message2);
            if (this.cardHolder.clientAdapter != null) {
                this.cardHolder.clientAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Replaces the first cache entry that matches under message2.messageId on clientActionName, actionLabel and
         * actionName. The new map is appended to the end, so the entry's position changes. If nothing
         * matches, the cache is stored back unchanged.
         */
        private void replaceCacheEntry(Hashtable hashtable, Message2 message2) {
            ArrayList<Hashtable> cache = ActionCache.getActions();
            if (cache != null) {
                for (int i = 0; i < cache.size(); i++) {
                    Hashtable hashtable2 = cache.get(i);
                    if (hashtable2 != null) {
                        Message2 message22 = (Message2) hashtable2.get(message2.messageId);
                        if (message22 != null && message22.clientActionName.equals(message2.clientActionName) && message22.actionLabel.equals(message2.actionLabel) && message22.actionName.equals(message2.actionName)) {
                            cache.remove(i);
                            cache.add(hashtable);
                            break;
                        }
                    }
                }
            }
            // This runs even when getCache() returned null, so null is stored back.
            ActionCache.saveActions(cache);
        }

        /**
         * Called from the action handler's callback. str is the status ("success" or "failure")
         * and str2 is the text to show, which may be null. The pending entry is then replaced so
         * the next bind shows the result.
         */
        final void recordResult(StoredMessage storedMessage, ActionData actionData, String str, String str2) {
            Hashtable hashtable = new Hashtable();
            hashtable.put(storedMessage.getMsgId(), new Message2(storedMessage.getMsgId(), actionData.id, actionData.name, actionData.label, actionData.clientActionName, false, str, str2, 0, (ActionTimer) null));
            updateCache(hashtable, storedMessage, actionData.name, actionData.label, actionData.clientActionName, false);
            ArticleCardHolder.this.clientAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first entry for this message whose clientActionName, actionLabel and actionName equal str3, str2
         * and str. With z false that entry is replaced by hashtable. With z true it is only
         * removed, which returns the row to the idle state.
         */
        private void updateCache(Hashtable hashtable, StoredMessage storedMessage, String str, String str2, String str3, boolean z) {
            AppUtils.getPreferences();
            ArrayList<Hashtable> cache = ActionCache.getActions();
            for (int i = 0; i < cache.size(); i++) {
                Hashtable hashtable2 = cache.get(i);
                if (hashtable2 != null) {
                    Message2 message2 = (Message2) hashtable2.get(storedMessage.getMsgId());
                    if (message2 != null && message2.clientActionName.equals(str3) && message2.actionLabel.equals(str2) && message2.actionName.equals(str)) {
                        if (message2.timer != null) message2.timer.cancel();
                        cache.remove(i);
                        if (!z) {
                            cache.add(hashtable);
                        }
                        break;
                    }
                }
            }
            ActionCache.saveActions(cache);
        }

        @Override
        public ClientActionHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ClientActionHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.item_card_action, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ClientActionHolder clientActionHolder, final int i) {
            try {
                final Hashtable cardActionHashtable = (Hashtable) this.actions.get(i);
                String l = (String) cardActionHashtable.get("label");
                String n = (String) cardActionHashtable.get("name");
                String t = (String) cardActionHashtable.get("type");
                final StoredMessage storedMessage = this.message;
                // Rows are recycled, so the label, its colour and the progress bar are reset
                // before any state from the cache is applied.
                clientActionHolder.labelView.setText(l);
                clientActionHolder.labelView.setVisibility(View.VISIBLE);
                clientActionHolder.labelView.setTextColor(ColorUtils.getColor(clientActionHolder.labelView.getContext(), AttrIds.cardActionTextColor));
                clientActionHolder.progressView.setVisibility(View.GONE);
                if (t.equalsIgnoreCase("url")) {
                    final String link = (String) cardActionHashtable.get("link");
                    clientActionHolder.actionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (t.equalsIgnoreCase("client_action")) {
                    String cardActionNameString = (String) cardActionHashtable.get("clientaction_name");
                    ArrayList<Hashtable> cardActionCache = ActionCache.getActions();
                    if (cardActionCache != null && cardActionCache.size() > 0) {
                        int j = 0;
                        while (true) {
                            if (j >= cardActionCache.size()) {
                                break;
                            }
                            Hashtable hashtable = (Hashtable) cardActionCache.get(j);
                            if (hashtable != null) {
                                Message2 cardAction = (Message2) hashtable.get(storedMessage.getMsgId());
                                // The cache stores the action name in clientActionName, the label in actionLabel
                                // and n in actionName. The same three values must be used wherever an
                                // entry is written or looked up.
                                if (cardAction != null && cardAction.clientActionName.equals(cardActionNameString) && cardAction.actionLabel.equals(l) && cardAction.actionName.equals(n)) {
                                    this.timer = cardAction.timer;
                                    boolean isTimerWasCreated = false;
                                    // A non-zero timestamp means the action was started and its
                                    // countdown should resume. For example, with a 30 s timeout
                                    // and a start 12 s ago, the countdown restarts at 18 s.
                                    int remainTime = cardAction.timestamp != 0 ? remainingSeconds((long) cardAction.timestamp) : 0;
                                    if (remainTime != 0) {
                                        isTimerWasCreated = true;
                                        // The earlier countdown is cancelled first so that two
                                        // timers cannot both call onFinish for the same entry.
                                        if (this.timer != null) {
                                            this.timer.cancel();
                                        }
                                        this.timer = new ActionTimer(remainTime * 1000, 1000, cardAction);
                                        this.timer.setListener(this);
                                        this.timer.start();
                                        cardAction.timer = this.timer;
                                    }
                                    // A null label means the handler has not reported yet, so the
                                    // row stays in the pending state.
                                    if (cardAction.status != null) {
                                        clientActionHolder.labelView.setVisibility(View.VISIBLE);
                                        if (cardAction.statusText != null) {
                                            if (cardAction.statusText.equalsIgnoreCase("Timeout")) {
                                                clientActionHolder.labelView.setText(clientActionHolder.labelView.getContext().getResources().getString(StringRes.action_timeout));
                                            } else {
                                                clientActionHolder.labelView.setText(cardAction.statusText);
                                            }
                                            // The colour is set only for "success", "failure" and
                                            // "timeout". Any other label keeps the default action
                                            // text colour.
                                            if (cardAction.status.equalsIgnoreCase("success")) {
                                                clientActionHolder.labelView.setTextColor(-16711936);
                                            } else if (cardAction.status.equalsIgnoreCase("failure") || cardAction.status.equalsIgnoreCase("timeout")) {
                                                clientActionHolder.labelView.setTextColor(-65536);
                                            }
                                        }
                                        Message2 message2 = new Message2(storedMessage.getMsgId(), storedMessage.getMsgId(), n, l, cardActionNameString, false, (String) null, (String) null, 0, isTimerWasCreated ? this.timer : null);
                                        Hashtable item = new Hashtable();
                                        item.put(storedMessage.getMsgId(), message2);
                                        // Once a result has been shown, its entry is dropped (z is
                                        // true). The next bind shows the plain label, and a tap
                                        // can run the action again.
                                        updateCache(item, storedMessage, n, l, cardActionNameString, true);
                                    } else {
                                        clientActionHolder.progressView.setVisibility(View.VISIBLE);
                                        clientActionHolder.labelView.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                                // This hides the progress bar when an entry exists for the message
                                // but belongs to a different action on the same card.
                                clientActionHolder.progressView.setVisibility(View.GONE);
                            }
                            j++;
                        }
                    }
                    // The listener is attached in every state; it ignores taps while a matching
                    // cache entry exists.
                    clientActionHolder.actionRow.setOnClickListener(new ClientActionClickListener(this, storedMessage, cardActionNameString, l, n));
                }
                // There is no divider under the last button.
                if (i == getItemCount() - 1) {
                    clientActionHolder.dividerView.setVisibility(View.GONE);
                } else {
                    clientActionHolder.dividerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                // Any failure while binding, such as a missing "type", is only logged, and the row
                // keeps whatever was set before the failure.
                ChatUtils.logException(ex);
            }
        }

        @Override
        public int getItemCount() {
            return this.actions == null ? 0 : this.actions.size();
        }

        /**
         * The total comes from the "timeout" preference in milliseconds (default 30000, so 30 s).
         * The long is cast to int before the division. For example, a start 45 s ago gives 30 - 45
         * = -15. A start time of 0 or less returns 0.
         */
        public int remainingSeconds(long startTime) {
            int totalSeconds = (int) AppUtils.getPreferences().getLong("timeout", 30000L) / 1000;
            if (startTime > 0) {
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
                this.actionRow = (LinearLayout) view.findViewById(ViewIds.action_row);
                this.labelView = (TextView) view.findViewById(ViewIds.action_label);
                this.labelView.setTypeface(AppUtils.getRegularTypeface());
                this.dividerView = view.findViewById(ViewIds.action_divider);
                this.progressView = (ProgressBar) view.findViewById(ViewIds.action_progress);
            }
        }
    }
}
