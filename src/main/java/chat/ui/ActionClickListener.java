/*
 * Handles a tap on a client-action button of a rich card. It first scans the action cache for an
 * entry under the message id whose client action name, label and action name all match; if one
 * exists, the tap is ignored, because that action is pending or its result is not yet shown.
 * Otherwise, if a handler is registered and knows the client action name, it saves a pending entry
 * stamped with the current time. It then passes the action to the handler with an ActionCallback
 * tied back to this listener and refreshes the card's list so the row shows a progress bar.
 */
package chat.ui;

import android.view.View;

import app.chat.ChatSdk;
import app.chat.Message2;
import app.chat.ActionData;
import app.cache.ActionCache;
import app.dialcode.ChatUtils;
import app.model.StoredMessage;
import app.util.Clock;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ActionClickListener implements View.OnClickListener {
    final StoredMessage message;
    final RichCardViewHolder.CardActionsAdapter adapter;
    /**
     * actionName is compared with Message2.clientActionName and name with Message2.actionName, so
     * the two must not be swapped.
     */
    final String actionName;
    final String label;
    final String name;

    ActionClickListener(RichCardViewHolder.CardActionsAdapter adapter, StoredMessage message, String actionName, String label, String name) {
        this.adapter = adapter;
        this.message = message;
        this.actionName = actionName;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        boolean insert = true;
        ArrayList<Hashtable> cache = ActionCache.getActions();
        // An action already in the cache is still pending or finished
        if (cache != null && cache.size() > 0) {
            for (int i = 0; i < cache.size(); i++) {
                Hashtable entry = cache.get(i);
                if (entry != null) {
                    Message2 action = (Message2) entry.get(message.getMsgId());
                    // All three strings must match, so the same label under a different action
                    // name counts as a separate action.
                    if (action != null && action.clientActionName.equals(actionName) && action.actionLabel.equals(label) && action.actionName.equals(name)) {
                        insert = false;
                    }
                }
            }
        }
        if (insert) {

            // With no registered handler, or an unregistered client action name, the tap does
            // nothing.
            if (ChatSdk.ActionRegistry.getActionHandler() != null) {

                List<String> actions = ChatSdk.ActionRegistry.getActionNames();
                if (actions.contains(actionName)) {
                    // A pending flag with null status and result text makes onBindViewHolder show
                    // a spinner and count down from this timestamp.
                    Message2 pendingAction = new Message2(message.getMsgId(), message.getMsgId(), name, label, actionName, true, null, null, Clock.now(), null);
                    if (cache == null) {
                        cache = new ArrayList<Hashtable>();
                    }
                    Hashtable entry = new Hashtable();
                    entry.put(adapter.message.getMsgId(), pendingAction);
                    cache.add(entry);
                    // Saved before the handler runs, so a callback that arrives during the call
                    // finds the pending entry to replace; otherwise saveAndNotify stores nothing.
                    ActionCache.saveActions(cache);
                    ActionData actionData = new ActionData(null, name, label, actionName);

                    try {
                        ChatSdk.ActionRegistry.getActionHandler().handleCustomAction(actionData, new ActionCallback(this, actionData));
                        // Refreshes through the holder's current adapter so the row rebinds and
                        // picks up the pending entry.
                        if (adapter.holder.adapter != null) {
                            adapter.holder.adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        // If the handler throws, the pending entry saved above stays in the cache
                        // and the list is not refreshed.
                        ChatUtils.logException(ex);
                    }
                }
            }

        }
    }
}
