package app.cache;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The state of the client actions started from bot cards: one-key Hashtables of message id to
 * app.chat.Message2, kept in memory while the app runs.
 */
public class ActionCache {

    private static ArrayList<Hashtable> actions = new ArrayList<Hashtable>();

    public static synchronized ArrayList<Hashtable> getActions() {
        return actions;
    }

    public static synchronized void saveActions(ArrayList<Hashtable> list) {
        actions = list == null ? new ArrayList<Hashtable>() : list;
    }
}
