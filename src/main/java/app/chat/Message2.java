package app.chat;

import app.cache.ActionTimer;

/**
 * A client action started from a bot card, as kept in ActionCache under its message id: pending
 * while the host's handler runs (with its start time and countdown timer), then the handler's
 * status ("success", "failure" or "timeout") and text.
 */
public class Message2 {

    public String messageId;
    public String actionId;
    public String actionName;
    public String actionLabel;
    public String clientActionName;
    public Boolean pending;
    public String status;
    public String statusText;
    public long timestamp;
    public ActionTimer timer;

    public Message2(
        String messageId,
        String actionId,
        String actionName,
        String actionLabel,
        String clientActionName,
        boolean pending,
        String status,
        String statusText,
        long timestamp,
        ActionTimer timer) {
        this.messageId = messageId;
        this.actionId = actionId;
        this.actionName = actionName;
        this.actionLabel = actionLabel;
        this.clientActionName = clientActionName;
        // The parameter is a primitive, so pending starts non-null; the field is public and can later
        // be set to null, and unboxing it would then throw.
        this.pending = pending;
        this.status = status;
        this.statusText = statusText;
        this.timestamp = timestamp;
        this.timer = timer;
    }
}
