package app.dialcode;

/**
 * Loads the articles of every category, which gives the stored categories the home screen lists.
 */
public class ChatsFetchTask extends ArticlesFetchTask {

    public ChatsFetchTask() {
        super(null, 0);
    }
}
