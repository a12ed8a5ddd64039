/*
 * Forwards each result of a custom action handler to the card actions adapter, which swaps the
 * pending cache entry for a result entry. Each overload passes status "success" or "failure", with
 * the handler's message as status text, or null when there is none.
 */
package chat.ui;

import app.chat.ActionData;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

class ActionCallback implements SalesIQCustomActionListener {
    final ActionClickListener listener;
    final ActionData data;

    ActionCallback(ActionClickListener listener, ActionData data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void onFailure() {
        listener.adapter.saveAndNotify(listener.message, data, "failure", null);
    }

    @Override
    public void onFailure(String message) {
        listener.adapter.saveAndNotify(listener.message, data, "failure", message);
    }

    @Override
    public void onSuccess() {
        listener.adapter.saveAndNotify(listener.message, data, "success", null);
    }

    @Override
    public void onSuccess(String message) {
        listener.adapter.saveAndNotify(listener.message, data, "success", message);

    }
}
