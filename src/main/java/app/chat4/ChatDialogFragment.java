/*
 * Builds a date-picking dialog in code from a message's input card and returns the chosen value.
 * onCreateView parses the "data" argument into the card and a date format, then applies the card's
 * from and to limits to the CalendarView. A TimePicker is added only for a single-day card that
 * asks for time. Day taps go through onDayPicked, which keeps start and end and refreshes the
 * selection text. Confirm calls submit, which hands the result to the callback and pops the back
 * stack; Cancel pops without a result.
 */
package app.chat4;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import app.chat.StringRes;
import app.common.AppUtils;
import app.dialcode.ChatUtils;
import app.dialcode.TimeZoneUtils;
import app.listeners.ResultCallback;
import app.model.ChatMessage2;
import json.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Date picker for a "calendar" card (one day, with a time when the card asks for it) or a
 * "range-calendar" card (a first and a last day). Argument "data" is the message meta JSON; the
 * answer goes to the ResultCallback as {type, value: JSON {date} or {from, to}, plus tz}.
 */
public class ChatDialogFragment extends DialogFragment {

    private ResultCallback resultCallback;
    private ChatMessage2.InputCard card;
    private SimpleDateFormat format;
    /**
     * Chosen days in epoch millis. end is only used for ranges and stays null until the range is
     * closed.
     */
    private Long start, end;
    private CalendarView calendar;
    private TimePicker timePicker;
    private TextView selection;

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    private boolean isRange() {
        return "range-calendar".equalsIgnoreCase(card.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Hashtable meta = (Hashtable) JsonParser.parse(getArguments().getString("data"));
        card = new ChatMessage2(meta).getInputCard();
        // The format must exist before setLimit runs, since the limits are parsed with it. A card
        // format that SimpleDateFormat rejects is logged and the default is kept.
        format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        if (card.getFormat() != null) {
            try {
                format = new SimpleDateFormat(card.getFormat(), Locale.getDefault());
            } catch (IllegalArgumentException e) {
                ChatUtils.logException(e);
            }
        }

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        TypedValue background = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        root.setBackgroundColor(background.data);
        int pad = AppUtils.dpToPx(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setTextSize(18);
        title.setTypeface(AppUtils.getRegularTypeface());
        title.setText(card.getLabel() != null ? card.getLabel() : getString(StringRes.form_button_default));
        root.addView(title);

        calendar = new CalendarView(inflater.getContext());
        setLimit(card.getFrom(), true);
        setLimit(card.getTo(), false);
        // A single-day card starts with the calendar's current date, so Confirm works without a
        // tap; a range starts empty.
        if (!isRange()) {
            start = calendar.getDate();
        }
        calendar.setOnDateChangeListener((view, year, month, day) -> {
            Calendar c = Calendar.getInstance();
            // clear() zeroes the time fields first, so a picked day is local midnight and
            // onDayPicked compares whole days.
            c.clear();
            c.set(year, month, day);
            onDayPicked(c.getTimeInMillis());
        });
        root.addView(calendar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (card.isTime() && !isRange()) {
            timePicker = new TimePicker(inflater.getContext());
            root.addView(timePicker);
        }

        selection = new TextView(inflater.getContext());
        selection.setTypeface(AppUtils.getRegularTypeface());
        root.addView(selection);
        showSelection();

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(inflater.getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        Button confirm = new Button(inflater.getContext());
        confirm.setText(StringRes.confirm);
        confirm.setOnClickListener(v -> submit());
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(buttons);
        return root;
    }

    private void setLimit(String date, boolean min) {
        if (date == null) return;
        try {
            // If a limit cannot be parsed, the error is logged and that bound is left unset.
            long time = format.parse(date).getTime();
            if (min) calendar.setMinDate(time);
            else calendar.setMaxDate(time);
        } catch (ParseException e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * One day replaces the selection; in a range the first tap starts it and the next one at or
     * after the start ends it.
     */
    void onDayPicked(long day) {
        // Example: taps on the 5th, the 9th and then the 3rd give start 5, then end 9, then a new
        // start 3 with end cleared. A tap before an open range's start also restarts the range.
        if (!isRange() || start == null || end != null || day < start) {
            start = day;
            end = null;
        } else {
            end = day;
        }
        showSelection();
    }

    private String dateText() {
        // With a time picker, the picker's hour and minute are set on the chosen day, and the
        // result is formatted with the card's time format (HH:mm by default) after the date.
        if (timePicker == null) return format.format(start);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        c.set(Calendar.MINUTE, timePicker.getMinute());
        String timeFormat = card.getTimeformat() != null ? card.getTimeformat() : "HH:mm";
        return format.format(c.getTime()) + " " + new SimpleDateFormat(timeFormat, Locale.getDefault()).format(c.getTime());
    }

    private void showSelection() {
        if (start == null) {
            selection.setText(null);
        } else if (isRange()) {
            selection.setText(format.format(start) + (end != null ? " - " + format.format(end) : " - "));
        } else {
            selection.setText(format.format(start));
        }
    }

    void submit() {
        // A single day is read from the calendar when Confirm is pressed, replacing what
        // onDayPicked stored.
        if (!isRange()) {
            start = calendar.getDate();
        }
        // An incomplete range keeps the dialog open and sends nothing.
        if (start == null || (isRange() && end == null)) return;
        Hashtable<String, Object> data = new Hashtable<>();
        String text;
        if (isRange()) {
            data.put("from", format.format(start));
            data.put("to", format.format(end));
            text = format.format(start) + " - " + format.format(end);
        } else {
            text = dateText();
            data.put("date", text);
        }
        if (card.isTz()) {
            data.put("tz", ChatUtils.asString(TimeZoneUtils.getLocalZoneInfo().get("gmt")));
        }
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("type", card.getType());
        // value holds the data table as JSON, such as {from, to} for a range, while text is the
        // readable form passed alongside it.
        result.put("value", JsonParser.toJson(data));
        if (resultCallback != null) {
            resultCallback.onResult(text, result);
        }
        getParentFragmentManager().popBackStack();
    }
}
