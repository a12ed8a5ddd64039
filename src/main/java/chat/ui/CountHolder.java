/*
 * Binds one help category row: a theme-dependent icon, the unescaped category name, an article
 * count worded singular or plural, and a tap that passes the category to the listener. The
 * constructor finds the views and sets fonts once, and bind fills them for each category.
 */
package chat.ui;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.ItemClickListener;
import app.chat.DrawableIds;
import app.chat.StringRes;
import app.chat.ViewIds;
import app.dialcode.ChatUtils;
import app.dialcode.ColorUtils;
import app.model.Category;
import app.common.AppUtils;

public class CountHolder extends RecyclerView.ViewHolder {
    private RelativeLayout container;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private ItemClickListener listener;

    public CountHolder(View v, ItemClickListener listener) {
        super(v);
        this.listener = listener;
        container = v.findViewById(ViewIds.categoryLayout);
        try {
            // The ripple background is applied only from Lollipop on; any failure is logged and
            // the layout's own background stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.container.setBackground(container.getResources().getDrawable(DrawableIds.rippleBackground));
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        titleView = v.findViewById(ViewIds.categoryTitle);
        titleView.setTypeface(AppUtils.getRegularTypeface());
        subtitleView = v.findViewById(ViewIds.articleCount);
        subtitleView.setTypeface(AppUtils.getRegularTypeface());
        iconView = v.findViewById(ViewIds.categoryIcon);
    }

    public void bind(final Category category) {
        // Only a theme named DARK, ignoring case, gets the dark icon; every other theme uses the
        // light one.
        if ("DARK".equalsIgnoreCase(ColorUtils.getThemeName(this.iconView.getContext()))) {
            this.iconView.setImageDrawable(this.iconView.getContext().getResources().getDrawable(DrawableIds.categoryIconDark));
        } else {
            this.iconView.setImageDrawable(this.iconView.getContext().getResources().getDrawable(DrawableIds.categoryIconLight));
        }

        titleView.setText(ChatUtils.unescapeText(category.getCategoryName()));
        String countTxt;
        // Only counts above one use the plural string, so 0 and 1 both take the singular, while 2
        // gives the plural with 2 filled in.
        if (category.getCount() > 1) {
            countTxt = String.format(subtitleView.getContext().getString(StringRes.articleCountPlural), category.getCount());
        } else {
            countTxt = String.format(subtitleView.getContext().getString(StringRes.articleCountSingular), category.getCount());
        }
        subtitleView.setText(countTxt);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing.
                if (listener != null) {
                    listener.onItemClick(category);
                }
            }
        });
    }
}
