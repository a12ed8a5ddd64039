package listeners;

import app.model.Article;

/** A tap on an article row. */
public interface OptionClickListener {
  void onOptionClick(Article article);
}
