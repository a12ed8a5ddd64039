/*
 * Pairs a display label with a sort key; instances order by sort key alone, so sorting ignores the
 * label.
 */
package app.model;

public class Choice implements Comparable<Choice> {
    private String label;
    private String sortKey;

    public Choice(String label, String sortKey) {
        this.label = label;
        this.sortKey = sortKey;
    }


    @Override
    public int compareTo(Choice choice) {
        return getSortKey().compareTo(choice.getSortKey());
    }

    public String getLabel() {
        return label;
    }

    public String getSortKey() {
        return sortKey;
    }
}
