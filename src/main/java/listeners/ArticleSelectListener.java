package listeners;

import app.model.Article;

/** A tap on an article of a category. */
public interface ArticleSelectListener {
  void onArticleSelected(Article article);
}
