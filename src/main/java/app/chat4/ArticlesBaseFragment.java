package app.chat4;

import androidx.fragment.app.Fragment;

/**
 * Base class for the article screens.
 */
public abstract class ArticlesBaseFragment extends Fragment {

    /**
     * Runs when back is pressed; true when the screen has handled it. The article screens return false.
     */
    public abstract boolean handleBackPressed();
}
