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
 * Click handler for a "client_action" button. Its action name, label and name are the three values
 * the cache entries are keyed by.
 */
class ClientActionClickListener implements View.OnClickListener {
    final StoredMessage message;
    final ClientActionAdapter adapter;
    final String name;
    final String label;
    final String actionName;

    /**
     * The arguments come as action name, label and name, which is a different order from the
     * fields.
     */
    ClientActionClickListener(ClientActionAdapter adapter, StoredMessage message, final String actionName, final String label, final String name) {
        this.adapter = adapter;
        this.message = message;
        this.actionName = actionName;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        ArrayList<Hashtable> cache = ActionCache.getActions();
        boolean insert = true;
        if (cache != null && cache.size() > 0) {
            int i = 0;
            while (true) {
                if (i >= cache.size()) {
                    break;
                }
                Hashtable entry = cache.get(i);
                if (entry != null) {
                    Message2 cachedAction = (Message2) entry.get(message.getMsgId());
                    if (cachedAction != null && cachedAction.clientActionName.equals(actionName) && cachedAction.actionLabel.equals(label) && cachedAction.actionName.equals(name)) {
                        // A matching entry means this action is pending or its result has not yet
                        // been shown, so the tap is ignored.
                        insert = false;
                        break;
                    }
                }
                i++;
            }
        }
        // The action runs only when a handler is registered and it lists this action name.
        if (insert && ChatSdk.ActionRegistry.getActionHandler() != null && ChatSdk.ActionRegistry.getActionNames().contains(actionName)) {
            Message2 pendingAction = new Message2(message.getMsgId(), message.getMsgId(), name, label, actionName, true, null, null, Clock.now(), null);
            if (cache == null) {
                cache = new ArrayList<>();
            }
            Hashtable newEntry = new Hashtable();
            newEntry.put(adapter.message.getMsgId(), pendingAction);
            // The pending entry, carrying the current time, is stored before the handler is
            // called, so the refresh below already shows the progress bar.
            cache.add(newEntry);
            ActionCache.saveActions(cache);
            // recordResult finds the pending entry through this object's name, label and clientActionName,
            // so it must be built from the same name, label and actionName.
            final ActionData actionData = new ActionData(null, name, label, actionName);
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
