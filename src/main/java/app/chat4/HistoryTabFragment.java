package app.chat4;

/**
 * The history tab: the visitor's ended conversations.
 */
public class HistoryTabFragment extends ChatTabFragment {

    @Override
    protected boolean showsEnded() {
        return true;
    }
}
