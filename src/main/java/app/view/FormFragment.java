/*
 * Builds a location form in code: a title, latitude and longitude fields prefilled from the card
 * in the "data" argument, and a confirm button. On confirm, both fields are checked against limits
 * of 90 and 180. If either fails, an error shows; otherwise the listener gets the result and the
 * fragment pops itself off the back stack.
 */
package app.view;

import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat.StringRes;
import app.common.AppUtils;
import app.listeners.ResultCallback;
import app.model.ChatMessage2;
import json.JsonParser;

import java.util.Hashtable;

/**
 * Form for a "location" card: the visitor gives a latitude and a longitude, prefilled from the
 * card's lat/lng. Argument "data" is the message meta JSON; the answer goes to the listener as
 * ("lat, lng", {type: "location", value: JSON {lat, lng}}).
 */
public class FormFragment extends Fragment {

    private ResultCallback resultListener;
    private EditText latInput, lngInput;

    public void setResultListener(ResultCallback resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must hold a "data" JSON object; card is checked for null below, and with no
        // card the title is the default label and the fields start empty.
        ChatMessage2.InputCard card = new ChatMessage2((Hashtable) JsonParser.parse(getArguments().getString("data"))).getInputCard();

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that touches on the form are taken here and do not reach the views beneath
        // it.
        root.setClickable(true);
        TypedValue background = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        root.setBackgroundColor(background.data);
        int pad = AppUtils.dpToPx(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setTextSize(18);
        title.setTypeface(AppUtils.getRegularTypeface());
        title.setText(card != null && card.getLabel() != null ? card.getLabel() : getString(StringRes.defaultFormLabel));
        root.addView(title);

        latInput = addField(root, StringRes.latitude, card != null ? card.getLat() : null);
        lngInput = addField(root, StringRes.longitude, card != null ? card.getLng() : null);

        Button share = new Button(inflater.getContext());
        share.setText(StringRes.confirm);
        share.setOnClickListener(v -> submit());
        root.addView(share);
        return root;
    }

    private EditText addField(LinearLayout root, int hint, String value) {
        EditText field = new EditText(root.getContext());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // A null value leaves the field empty.
        field.setText(value);
        root.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Returns the trimmed number when its absolute value is at most limit. Otherwise, including
     * unparsable text, NaN and infinities, it marks the field with an error and returns null.
     * Example: "-91" with limit 90 gives an error.
     */
    private Double read(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) return value;
        } catch (NumberFormatException ignored) {
        }
        field.setError(getString(StringRes.invalidLocation));
        return null;
    }

    void submit() {
        // Both fields are read before the check, so both show their errors at once.
        Double lat = read(latInput, 90), lng = read(lngInput, 180);
        if (lat == null || lng == null) return;
        Hashtable<String, Object> location = new Hashtable<>();
        // Stored as Double strings, so 12 becomes "12.0" and the shown text reads like "12.0,
        // 45.5".
        location.put("lat", String.valueOf(lat));
        location.put("lng", String.valueOf(lng));
        Hashtable<String, Object> fields = new Hashtable<>();
        fields.put("type", "location");
        fields.put("value", JsonParser.toJson(location));
        if (resultListener != null) {
            resultListener.onResult(lat + ", " + lng, fields);
        }
        // Runs even when there is no listener, closing the form.
        getParentFragmentManager().popBackStack();
    }
}
