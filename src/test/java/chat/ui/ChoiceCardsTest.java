/*
 * Tests choice-style cards bound through CardRig: select and multiple-select chips, drop-downs
 * picked in a dialog, and a suggestions display card. Each test binds card JSON, taps views found
 * by their label, and checks the text and payload captured from onSubmit. For drop-downs, the test
 * clicks the card's dropdown layout, runs the main looper, and then works inside the latest
 * dialog's decor view.
 */
package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChoiceCardsTest {

  /**
   * The click goes to the parent of the matching label, which is the view these tests treat as the
   * chip or option. A missing label gives a NullPointerException.
   */
  private static void tap(View row, String text) {
    ((View) CardRig.find(row, TextView.class, text).getParent()).performClick();
  }

  @Test
  public void singleSelectSendsTheTappedChipAndMultipleSelectSendsAllPicked() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"select\",\"options\":[\"Red\",\"Blue\"]}}");
    tap(row, "Blue");
    assertEquals("Blue", rig.text);
    assertEquals("select", rig.payload.get("type"));
    assertEquals("Blue", rig.payload.get("value"));

    // With max_selection 2, the third tap (Green) must be ignored. The submit then holds Red and
    // Blue in tap order: the text is "Red, Blue" and the value is a JSON list of the option
    // objects, whose second entry has id b.
    row = rig.bind("{\"input_card\":{\"type\":\"multiple-select\",\"max_selection\":2,"
        + "\"options\":[{\"text\":\"Red\",\"id\":\"r\"},{\"text\":\"Green\",\"id\":\"g\"},{\"text\":\"Blue\",\"id\":\"b\"}]}}");
    tap(row, "Red");
    tap(row, "Blue");
    tap(row, "Green"); // over the limit of two: not taken
    row.findViewById(ViewIds.SUBMIT_BUTTON).performClick();
    assertEquals("Red, Blue", rig.text);
    assertEquals("multiple-select", rig.payload.get("type"));
    ArrayList picked = (ArrayList) rig.value();
    assertEquals(2, picked.size());
    assertEquals("b", ((Hashtable) picked.get(1)).get("id"));
  }

  @Test
  public void dropDownSendsTheLabelsChosenInItsDialog() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"drop-down\",\"multiple\":true,\"placeholder\":\"Pick\","
        + "\"options\":[{\"label\":\"Tea\",\"value\":0},{\"label\":\"Coffee\",\"value\":1}]}}");
    row.findViewById(ViewIds.dropdownLayout).performClick();
    // Pending main-looper tasks run before the test reads the latest dialog.
    shadowOf(Looper.getMainLooper()).idle();
    View dialog = ((Dialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
    tap(dialog, "Tea");
    tap(dialog, "Coffee");
    dialog.findViewById(ViewIds.dropdownDoneButton).performClick();
    assertEquals("drop-down", rig.payload.get("type"));
    // The value lists option labels, not the numeric option values 0 and 1.
    assertEquals(Arrays.asList("Tea", "Coffee"), rig.value());
    assertEquals("Tea, Coffee", rig.text);
  }

  private static View openDropDown(View row) {
    row.findViewById(ViewIds.dropdownLayout).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return ((Dialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
  }

  @Test
  public void dropDownDefaultGivesWayToAnotherPickAndToItsClearedChip() {
    CardRig rig = new CardRig();
    // Values from 1; Tea is preselected by the flow and a single-select pick replaces it.
    View dialog = openDropDown(rig.bind("{\"input_card\":{\"type\":\"drop-down\",\"options\":["
        + "{\"label\":\"Tea\",\"value\":1,\"selected\":true},{\"label\":\"Coffee\",\"value\":2}]}}"));
    tap(dialog, "Coffee");
    dialog.findViewById(ViewIds.dropdownDoneButton).performClick();
    assertEquals(Arrays.asList("Coffee"), rig.value());

    // With multiple true, the preselected Tea shows as one chip in the selection flow. Clearing it
    // empties the flow, so the later submit holds only Coffee.
    dialog = openDropDown(rig.bind("{\"input_card\":{\"type\":\"drop-down\",\"multiple\":true,\"options\":["
        + "{\"label\":\"Tea\",\"value\":0,\"selected\":true},{\"label\":\"Coffee\",\"value\":1}]}}"));
    ViewGroup chips = dialog.findViewById(ViewIds.dropdownSelectionFlow);
    assertEquals(1, chips.getChildCount());
    chips.getChildAt(0).findViewById(ViewIds.selectedOptionClear).performClick();
    assertEquals(0, chips.getChildCount());
    tap(dialog, "Coffee");
    dialog.findViewById(ViewIds.dropdownDoneButton).performClick();
    assertEquals(Arrays.asList("Coffee"), rig.value());
  }

  @Test
  public void suggestionsCardSendsTheTappedOption() {
    CardRig rig = new CardRig();
    // This card comes from display_card, not input_card. A tap still goes through onSubmit, with
    // the option's text as both the answer text and the value.
    View row = rig.bind("{\"display_card\":{\"type\":\"suggestions\",\"options\":[{\"text\":\"Yes\"},{\"text\":\"No\"}]}}");
    tap(row, "No");
    assertEquals("No", rig.text);
    assertEquals("No", rig.payload.get("value"));
  }
}
