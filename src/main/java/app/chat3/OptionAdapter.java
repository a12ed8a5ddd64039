/*
 * Builds the rows of a department chooser for an AdapterView. The first time a row is needed it is
 * made in code: a horizontal LinearLayout with an 8dp dot view as child 0 and a TextView as child
 * 1. A recycled row is reused as it comes. Binding only repaints the dot and sets the name, so it
 * depends on that fixed child order.
 */
package app.chat3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppUtils;
import app.model.Agent;

import java.util.ArrayList;

/**
 * List rows for choosing a department: its name and a dot that is green while it is online.
 * getItem returns the Agent.
 */
public class OptionAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Agent> items;

    public OptionAdapter(Context context, ArrayList<Agent> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before the agents are known.
        return items == null ? 0 : items.size();
    }

    @Override
    public Agent getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AppUtils.dpToPx(20), AppUtils.dpToPx(14), AppUtils.dpToPx(20), AppUtils.dpToPx(14));
            View dot = new View(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPx(8), AppUtils.dpToPx(8));
            lp.rightMargin = AppUtils.dpToPx(14);
            row.addView(dot, lp);
            TextView name = new TextView(context);
            name.setTextSize(16);
            name.setTypeface(AppUtils.getRegularTypeface());
            row.addView(name);
        }
        Agent agent = items.get(position);
        // A new oval drawable is made on every bind, so a recycled row takes the color of its
        // current agent's ready state.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(agent.isReady() ? Color.rgb(0x2E, 0x9E, 0x4F) : Color.GRAY);
        row.getChildAt(0).setBackground(dot);
        ((TextView) row.getChildAt(1)).setText(agent.getName());
        return row;
    }
}
