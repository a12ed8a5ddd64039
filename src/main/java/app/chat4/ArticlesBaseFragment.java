package app.chat4;

import androidx.fragment.app.Fragment;

/**
 * Base class for the article screens.
 */
public abstract class ArticlesBaseFragment extends Fragment {

    /**
     * Both article screens shown implement this and return false.
     */
    public abstract boolean hasCustomActionBar();
}
