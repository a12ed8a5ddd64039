package app.dialcode;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The items the visitor has picked in an open chat, and the picks applied to each conversation.
 */
public final class SelectionStore {
    private static final ArrayList selection = new ArrayList();
    private static final Hashtable<String, ArrayList> applied = new Hashtable<>();

    private SelectionStore() {
    }

    public static ArrayList getSelection() {
        return new ArrayList(selection);
    }

    public static void applySelection(String convId, String chatId, ArrayList items) {
        applied.put(convId != null ? convId : chatId, new ArrayList(items));
        selection.clear();
    }
}
