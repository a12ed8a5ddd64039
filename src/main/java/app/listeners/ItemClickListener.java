package app.listeners;

import app.model.Category;

/** A tap on an article category. */
public interface ItemClickListener {
  void onItemClick(Category category);
}
