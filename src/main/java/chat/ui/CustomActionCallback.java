/*
 * Passes the action handler's outcome to the adapter's recordResult for the tapped message. Each
 * callback maps to a "success" or "failure" status. The variants with a message pass that text as
 * the footer, and the variants without one pass null.
 */
package chat.ui;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.chat.ActionData;

class CustomActionCallback implements SalesIQCustomActionListener {
    final ClientActionClickListener listener;
    final ActionData actionData;

    CustomActionCallback(ClientActionClickListener clickListener, ActionData actionData) {
        this.listener = clickListener;
        this.actionData = actionData;
    }

    @Override
    public void onFailure(String errorMessage) {
        listener.adapter.recordResult(listener.message, actionData, "failure", errorMessage);
    }

    @Override
    public void onSuccess(String successMessage) {
        listener.adapter.recordResult(listener.message, actionData, "success", successMessage);
    }

    @Override
    public void onFailure() {
        listener.adapter.recordResult(listener.message, actionData, "failure", null);
    }

    @Override
    public void onSuccess() {
        listener.adapter.recordResult(listener.message, actionData, "success", null);
    }
}
