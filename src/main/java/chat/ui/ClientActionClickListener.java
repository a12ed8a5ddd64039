package chat.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Hashtable;

import app.cache.ActionCache;
import app.chat.ActionData;
import app.chat.ChatSdk;
import app.chat.Message2;
import app.dialcode.ChatUtils;
import app.model.StoredMessage;
import app.util.Clock;

import chat.ui.ArticleCardHolder.ClientActionAdapter;

/**
 * Click handler for a "client_action" button. t is the action name, l the label and n the name,
 * matching how the cache entries are keyed.
 */
class ClientActionClickListener implements View.OnClickListener {
    final StoredMessage msg;
    final ClientActionAdapter adapter;
    final String n;
    final String l;
    final String t;

    /**
     * str becomes t, str2 becomes l and str3 becomes n, which is a different order from the
     * fields.
     */
    ClientActionClickListener(ClientActionAdapter clientActionAdapter, StoredMessage storedMessage, final String str, final String str2, final String str3) {
        this.adapter = clientActionAdapter;
        this.msg = storedMessage;
        this.t = str;
        this.l = str2;
        this.n = str3;
    }

    @Override
    public void onClick(View view) {
        ArrayList<Hashtable> cardActionCache = ActionCache.getActions();
        boolean z = true;
        if (cardActionCache != null && cardActionCache.size() > 0) {
            int i = 0;
            while (true) {
                if (i >= cardActionCache.size()) {
                    break;
                }
                Hashtable hashtable = cardActionCache.get(i);
                if (hashtable != null) {
                    Message2 cardAction = (Message2) hashtable.get(msg.getMsgId());
                    if (cardAction != null && cardAction.clientActionName.equals(t) && cardAction.actionLabel.equals(l) && cardAction.actionName.equals(n)) {
                        // A matching entry means this action is pending or its result has not yet
                        // been shown, so the tap is ignored.
                        z = false;
                        break;
                    }
                }
                i++;
            }
        }
        // The action runs only when a handler is registered and it lists this action name.
        if (z && ChatSdk.ActionRegistry.getActionHandler() != null && ChatSdk.ActionRegistry.getActionNames().contains(t)) {
            Message2 cardAction2 = new Message2(msg.getMsgId(), msg.getMsgId(), n, l, t, true, null, null, Clock.now(), null);
            if (cardActionCache == null) {
                cardActionCache = new ArrayList<>();
            }
            Hashtable hashtable2 = new Hashtable();
            hashtable2.put(adapter.message.getMsgId(), cardAction2);
            // The pending entry, carrying the current time, is stored before the handler is
            // called, so the refresh below already shows the progress bar.
            cardActionCache.add(hashtable2);
            ActionCache.saveActions(cardActionCache);
            // recordResult finds the pending entry through this object's name, label and clientActionName,
            // so it must be built from the same n, l and t.
            final ActionData actionData = new ActionData(null, n, l, t);
            try {
                ChatSdk.ActionRegistry.getActionHandler().handleCustomAction(actionData, new CustomActionCallback(this, actionData));
                if (adapter.cardHolder.clientAdapter != null) {
                    adapter.cardHolder.clientAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ChatUtils.logException(ex);
            }
        }
    }
}
