package app.model;

/**
 * One entry of an options menu: its text and its icon drawable id.
 */
public class OptionItem {
    private final String text;
    private final int icon;

    public OptionItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }
}
