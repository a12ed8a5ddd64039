package app.chat;

/**
 * A client action from a bot card, as handed to the handler the host app registered with
 * ChatSdk.ActionRegistry.
 */
public class ActionData {

    public String id;
    public String name;
    public String label;
    public String clientActionName;

    public ActionData(String id, String name, String label, String clientActionName) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }
}
