/*
 * Binds one option row for an Article in a RecyclerView list. An optional title shows one of two
 * fixed labels, chosen by the positive or negative flag. The detail shows the article's unescaped
 * message. Tapping the row passes the article to the OptionClickListener given at construction.
 */
package chat.ui;

import listeners.OptionClickListener;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.model.Article;
import app.common.AppUtils;

public class OptionViewHolder extends RecyclerView.ViewHolder {

	private TextView detailText;
	private TextView titleText;
	private LinearLayout container;
	private OptionClickListener callback;
	public OptionViewHolder(View view, OptionClickListener callback) {
		super(view);
		this.callback = callback;
		titleText = view.findViewById(ViewIds.OPTION_TITLE);
		titleText.setTypeface(AppUtils.getRegularTypeface());
		detailText = view.findViewById(ViewIds.OPTION_DETAIL);
		detailText.setTypeface(AppUtils.getBoldTypeface());
		container = view.findViewById(ViewIds.OPTION_CONTAINER);
	}


	public void bind(Article article, boolean hasPositiveMessage, boolean hasNegativeMessage) {
		// If both flags are true, the positive label wins; if neither is true, the title is
		// hidden.
		if (hasPositiveMessage || hasNegativeMessage) {
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(hasPositiveMessage ? StringRes.OPTION_FIRST : StringRes.OPTION_SECOND);
		}
		else
			titleText.setVisibility(View.GONE);
		detailText.setText(ChatUtils.unescapeText(article.getMessage()));
		// The callback is fixed at construction, so with a null callback the row never gets a
		// click listener.
		if (callback != null) {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onOptionClick(article);
				}
			});
		}
	}
}
