/*
 * Shows the items' string forms as a dialog list with OK and Cancel buttons, both sending their
 * clicks to one listener.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Lists the given items in a dialog with OK and Cancel; both buttons report to the listener.
 */
public class OptionsDialog {
  private final Activity activity;
  private final DialogInterface.OnClickListener listener;
  private ArrayList items = new ArrayList();

  public OptionsDialog(Activity activity, DialogInterface.OnClickListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  public void setItems(ArrayList items) {
    this.items = items;
  }

  public void show() {
    CharSequence[] labels = new CharSequence[items.size()];
    for (int i = 0; i < labels.length; i++) {
      // String.valueOf writes "null" for a null item and uses toString otherwise.
      labels[i] = String.valueOf(items.get(i));
    }
    // Row taps get no listener, so the listener learns only which button was pressed,
    // BUTTON_POSITIVE or BUTTON_NEGATIVE, not a chosen row.
    new AlertDialog.Builder(activity)
        .setItems(labels, null)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .show();
  }
}
