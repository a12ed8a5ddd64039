/*
 * Supplies a view pager with up to two tab fragments, a chat tab and a history tab, each built
 * once in the constructor only when its flag is set. getCount and getItem read the same two flags
 * to decide how many pages exist and which fragment each page shows.
 */
package app.chat3;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chat4.ChatTabFragment;
import app.chat4.HistoryTabFragment;

public class ChatPagerAdapter extends FragmentPagerAdapter {

    private HistoryTabFragment historyTab;
    private ChatTabFragment chatTab;
    private boolean hasChatTab;
    private boolean hasHistoryTab;

    public ChatPagerAdapter(FragmentManager fm, boolean chatEnabled, boolean historyEnabled) {
        super(fm);
        this.hasChatTab = chatEnabled;
        this.hasHistoryTab = historyEnabled;
        if (chatEnabled) {
            this.chatTab = new ChatTabFragment();
        }
        if (historyEnabled) {
            this.historyTab = new HistoryTabFragment();
        }
    }

    @Override
    public int getCount() {
        return (this.hasHistoryTab && this.hasChatTab) ? 2 : 1;
    }

    @Override
    public Fragment getItem(int i) {
        // Position 0 shows the chat tab when one exists; any other position, or any position
        // without a chat tab, gets the history tab.
        if (i != 0 || !this.hasChatTab) {
            return this.historyTab;
        }
        return this.chatTab;
    }

    public boolean getHasHistoryTab() {
        return this.hasHistoryTab;
    }

    public boolean getHasChatTab() {
        return this.hasChatTab;
    }
}
