/*
 * Puts two named Bundles into the states map of an ExtendableSavedState, writes it to a Parcel,
 * rewinds and rebuilds it through CREATOR, expecting both entries back under their names with
 * their values.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import androidx.customview.view.AbsSavedState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {
  @Test
  public void namedBundlesSurviveAParcel() {
    // EMPTY_STATE serves as the parent state, so only the named bundles carry data.
    ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
    Bundle a = new Bundle();
    a.putInt("checked", 2);
    Bundle b = new Bundle();
    b.putString("text", "draft");
    state.states.put("chips", a);
    state.states.put("input", b);
    Parcel parcel = Parcel.obtain();
    state.writeToParcel(parcel, 0);
    // Writing leaves the position at the end, so it is reset to 0 before reading.
    parcel.setDataPosition(0);
    ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
    assertEquals(2, restored.states.size());
    assertEquals(2, restored.states.get("chips").getInt("checked"));
    assertEquals("draft", restored.states.get("input").getString("text"));
  }
}
