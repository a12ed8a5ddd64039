package app.chat3;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chat4.ChatTabFragment;
import app.chat4.HistoryTabFragment;

public class ChatPagerAdapter extends FragmentPagerAdapter {

    private HistoryTabFragment secondTab;
    private ChatTabFragment firstTab;
    private boolean hasFirstTab;
    private boolean hasSecondTab;

    public ChatPagerAdapter(FragmentManager fm, boolean chatEnabled, boolean historyEnabled) {
        super(fm);
        this.hasFirstTab = chatEnabled;
        this.hasSecondTab = historyEnabled;
        if (chatEnabled) {
            this.firstTab = new ChatTabFragment();
        }
        if (historyEnabled) {
            this.secondTab = new HistoryTabFragment();
        }
    }

    /**
     * Two pages only when both tabs are enabled. With neither flag set the count is still 1, and
     * getItem returns null.
     */
    @Override
    public int getCount() {
        return (this.hasSecondTab && this.hasFirstTab) ? 2 : 1;
    }

    @Override
    public Fragment getItem(int i) {
        // Position 0 is the chat tab only when that tab exists. Every other position maps to the
        // history tab.
        if (i != 0 || !this.hasFirstTab) {
            return this.secondTab;
        }
        return this.firstTab;
    }

    public boolean getHasSecondTab() {
        return this.hasSecondTab;
    }

    public boolean getHasFirstTab() {
        return this.hasFirstTab;
    }
}
