/*
 * Binds one article row in a RecyclerView list. The constructor looks up the row's views once and
 * fixes their typefaces, background and badge icon. bind then fills those views from an Article
 * each time the row is reused: it picks a thumbnail for the theme, formats the viewed count with a
 * singular or plural string, shows the likes badge only for a positive count, and forwards taps to
 * the listener given at construction.
 */
package chat.ui;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import listeners.ArticleSelectListener;
import app.model.Article;

public class CategoryHolder extends RecyclerView.ViewHolder {

    private ArticleSelectListener listener;

    private RelativeLayout itemLayout;

    private ImageView thumbnail;

    private TextView titleView, countView, badgeView;

    private View badgeDivider;

    private ImageView badgeImage;

    public CategoryHolder(View view, ArticleSelectListener listener) {
        super(view);
        this.listener = listener;

        itemLayout = view.findViewById(ViewIds.categoryLayout);
        // The list-item background is applied only on API 21 and above; older devices keep
        // whatever background the layout itself defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemLayout.setBackground(itemLayout.getResources().getDrawable(DrawableIds.listItemBackground));
        }

        thumbnail = view.findViewById(ViewIds.categoryIcon);

        titleView = view.findViewById(ViewIds.categoryName);
        titleView.setTypeface(AppUtils.getRegularTypeface());

        countView = view.findViewById(ViewIds.categoryArticleCount);
        countView.setTypeface(AppUtils.getRegularTypeface());

        badgeView = view.findViewById(ViewIds.categoryBadgeCount);
        badgeView.setTypeface(AppUtils.getRegularTypeface());

        badgeDivider = view.findViewById(ViewIds.categoryBadgeDivider);

        badgeImage = view.findViewById(ViewIds.categoryBadgeIcon);
        // The badge icon gets a fixed ARGB tint here, once per holder, because bind never changes
        // it.
        badgeImage.setImageDrawable(ChatUtils.getTintedDrawable(badgeImage.getContext(), DrawableIds.badgeCountIcon, Color.parseColor("#b36f7c8e")));
    }

    public void bind(final Article article) {
        // Comparing against the literal is null-safe, so a null theme name, or any name other than
        // DARK in any letter case, gets the light icon.
        if ("DARK".equalsIgnoreCase(ColorUtils.getThemeName(thumbnail.getContext()))) {
            thumbnail.setImageDrawable(thumbnail.getContext().getResources().getDrawable(DrawableIds.categoryIconDark));
        } else {
            thumbnail.setImageDrawable(thumbnail.getContext().getResources().getDrawable(DrawableIds.categoryIconLight));
        }

        titleView.setText(ChatUtils.unescapeText(article.getMessage()));

        String text;
        // Counts of 0 and 1 both use the singular string: 1 gives the singular format and 2 the
        // plural, with the count passed as the format argument either way.
        if (article.getViewedCount() > 1) {
            text = String.format(countView.getContext().getString(StringRes.viewCountPlural), article.getViewedCount());
        } else {
            text = String.format(countView.getContext().getString(StringRes.viewCountSingular), article.getViewedCount());
        }

        countView.setText(text);

        // The divider, count and icon are toggled together, so a divider never shows without a
        // count; zero or negative likes hide all three.
        if (article.getLikes() > 0) {
            badgeDivider.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.VISIBLE);
            badgeImage.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(article.getLikes()));
        } else {
            badgeDivider.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
            badgeImage.setVisibility(View.GONE);
        }

        // A new listener is made on each bind, capturing this article, so a recycled row reports
        // the article it now shows. A null listener turns taps into no-ops.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArticleSelected(article);
                }
            }
        });
    }
}
