/*
 * Pairs a label with a list of items, both set in the constructor and returned as given.
 */
package app.model;

import java.util.ArrayList;

public class LabeledList {
    private String label;
    private ArrayList items;

    public LabeledList(String label, ArrayList items) {
        this.label = label;
        this.items = items;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList getItems() {
        return items;
    }
}
