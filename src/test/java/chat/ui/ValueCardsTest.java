/*
 * Tests value-picking cards bound through CardRig: range slider, star rating, time slots with a
 * time zone, date time slots, calendar and location. The slot, calendar and location cards open
 * fragments in the host activity. top finds the first attached fragment of a given class, and idle
 * advances the main looper so posted work and fragment changes finish before the next step.
 */
package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chat.ViewIds;
import app.chat4.SlotPickerFragment;
import app.chat4.TimezonePickerFragment;
import app.dialcode.TimeZoneUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ValueCardsTest {

  /**
   * idle(0) runs tasks that are due now without moving the clock.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * The first fragment of the class, in getFragments order, is returned. If there is none, an
   * AssertionError names the class.
   */
  private static <T extends Fragment> T top(CardRig rig, Class<T> type) {
    for (Fragment f : rig.activity.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) return type.cast(f);
    }
    throw new AssertionError(type.getSimpleName() + " not shown");
  }

  @Test
  public void rangeSliderSendsTheDraggedRangeAndStarsSendTheTappedStar() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"range-slider\",\"values\":[\"1\",\"2\",\"3\",\"4\",\"5\"]}}");
    // Pending looper work runs before the bar's width and height are read for the touch position.
    idle(0);
    View bar = row.findViewById(ViewIds.rangeSeekBar);
    long now = SystemClock.uptimeMillis();
    // Down and up at 30% of the bar's width, 5 px above its bottom, move the range over the five
    // values to "2 - 5". The answer text and the value list ["2", "5"] match it.
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.3f, bar.getHeight() - 5, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, bar.getHeight() - 5, 0));
    assertEquals("2 - 5", ((TextView) row.findViewById(ViewIds.rangeValueText)).getText().toString());
    row.findViewById(ViewIds.cardButton).performClick();
    assertEquals("2 - 5", rig.text);
    assertEquals("range-slider", rig.payload.get("type"));
    assertEquals(Arrays.asList("2", "5"), rig.value());

    row = rig.bind("{\"input_card\":{\"type\":\"star-rating\",\"level\":5}}");
    // Tapping the fourth star submits "4" as a string. The check comes after 100 ms of looper
    // time.
    row.findViewById(ViewIds.starLayout4).performClick();
    idle(100);
    assertEquals("star-rating", rig.payload.get("type"));
    assertEquals("4", rig.payload.get("value"));
  }

  @Test
  public void timeSlotIsSentWithTheTimeZoneChosenInThePicker() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"timeslots\",\"tz\":true,\"label\":\"Book a call\","
        + "\"slots\":[\"09:00 AM\",\"10:00 AM\"]}}");
    row.findViewById(ViewIds.cardButton).performClick();
    idle(200);
    SlotPickerFragment slots = top(rig, SlotPickerFragment.class);
    slots.getView().findViewById(ViewIds.timezoneRow).performClick();
    idle(0);
    TimezonePickerFragment zones = top(rig, TimezonePickerFragment.class);
    // The query " Tokyo " has spaces and a capital letter. The expected zone is the first result
    // of searchTimeZones("tokyo").
    zones.onQueryTextChange(" Tokyo ");
    idle(0);
    Map<String, Object> zone = TimeZoneUtils.searchTimeZones("tokyo").get(0);
    ((View) CardRig.find(zones.getView(), TextView.class, "Tokyo").getParent()).performClick();
    idle(0);
    // The slot is picked after the zone and confirmed through the menu item.
    CardRig.find(slots.getView(), TextView.class, "10:00 AM").performClick();
    slots.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionConfirm));
    // The answer joins the slot and the zone's tz_name with ", ". The value's tz holds the zone's
    // gmt field.
    assertEquals("10:00 AM, " + zone.get("tz_name"), rig.text);
    assertEquals("timeslots", rig.payload.get("type"));
    Hashtable value = (Hashtable) rig.value();
    assertEquals("10:00 AM", value.get("slot"));
    assertEquals(zone.get("gmt"), value.get("tz"));
  }

  @Test
  public void dateTimeSlotKeepsTheWholeSlotAfterItsDate() {
    CardRig rig = new CardRig();
    // Slots are keyed by date. The answer joins date and slot with a space, and the value's slot
    // keeps that whole string.
    View row = rig.bind("{\"input_card\":{\"type\":\"date-timeslots\",\"slots\":{\"14/03/2030\":[\"10:00 AM\"]}}}");
    row.findViewById(ViewIds.cardButton).performClick();
    idle(200);
    SlotPickerFragment slots = top(rig, SlotPickerFragment.class);
    CardRig.find(slots.getView(), TextView.class, "10:00 AM").performClick();
    slots.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionConfirm));
    assertEquals("14/03/2030 10:00 AM", rig.text);
    assertEquals("14/03/2030 10:00 AM", ((Hashtable) rig.value()).get("slot"));
  }

  @Test
  public void calendarAndLocationFormsSendTheirAnswers() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"calendar\",\"label\":\"Pick a day\",\"format\":\"yyyy-MM-dd\"}}");
    row.findViewById(ViewIds.form_button).performClick();
    idle(200);
    View dialog = top(rig, app.chat4.ChatDialogFragment.class).getView();
    // Calendar.MARCH is month index 2. Formatted with the card's yyyy-MM-dd, this day gives
    // "2030-03-14".
    long day = new GregorianCalendar(2030, Calendar.MARCH, 14).getTimeInMillis();
    CardRig.find(dialog, CalendarView.class, null).setDate(day);
    CardRig.find(dialog, Button.class, "Confirm").performClick();
    assertEquals("calendar", rig.payload.get("type"));
    assertEquals("2030-03-14", ((Hashtable) rig.value()).get("date"));

    row = rig.bind("{\"input_card\":{\"type\":\"location\",\"label\":\"Where are you?\",\"lat\":\"12.97\",\"lng\":\"77.59\"}}");
    row.findViewById(ViewIds.formButtonLayout).performClick();
    idle(0);
    View form = top(rig, app.view.FormFragment.class).getView();
    // The longitude field is found by its prefilled text, the card's lng 77.59. The answer joins
    // lat and lng with ", ", giving "12.97, -0.12".
    CardRig.find(form, EditText.class, "77.59").setText("-0.12");
    CardRig.find(form, Button.class, "Confirm").performClick();
    assertEquals("12.97, -0.12", rig.text);
    assertEquals("location", rig.payload.get("type"));
    assertEquals("-0.12", ((Hashtable) rig.value()).get("lng"));
  }
}
