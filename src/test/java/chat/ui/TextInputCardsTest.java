/*
 * Tests text input cards bound through CardRig: name, password, email, url and phone. Each test
 * types into the card's EditText and clicks its submit view. It then checks either the captured
 * text and payload or, for invalid input, a visible error with nothing submitted. The url card
 * reuses the emailInput id, and the url and phone cards share submitButton and errorText.
 */
package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextInputCardsTest {

  @Test
  public void nameAndPasswordCardsSendTheTypedText() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"name\",\"placeholder\":\"Your name\"}}");
    ((EditText) row.findViewById(ViewIds.name_input)).setText("  Ann Lee ");
    row.findViewById(ViewIds.name_send_button).performClick();
    assertEquals("Ann Lee", rig.text);
    assertEquals("name", rig.payload.get("type"));
    assertEquals("Ann Lee", rig.payload.get("value"));

    row = rig.bind("{\"input_card\":{\"type\":\"password\"}}");
    ((EditText) row.findViewById(ViewIds.password_input)).setText("s3cret");
    row.findViewById(ViewIds.submit_button).performClick();
    // The answer text is eight asterisks although "s3cret" has six characters. The value keeps the
    // typed password, and is compared through toString.
    assertEquals("********", rig.text);
    assertEquals("password", rig.payload.get("type"));
    assertEquals("s3cret", rig.payload.get("value").toString());
  }

  @Test
  public void invalidEmailShowsTheCardErrorThenAValidOneIsSent() {
    CardRig rig = new CardRig();
    // The error shown is the first entry of the card's error array.
    View row = rig.bind("{\"input_card\":{\"type\":\"email\",\"error\":[\"Check the address\"]}}");
    EditText input = row.findViewById(ViewIds.emailInput);
    input.setText("ann@");
    row.findViewById(ViewIds.emailSubmitButton).performClick();
    TextView error = row.findViewById(ViewIds.emailErrorText);
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals("Check the address", error.getText().toString());
    // Nothing has been submitted on this rig yet, so payload is still null after the rejected
    // address.
    assertNull(rig.payload);

    input.setText("ann@example.org");
    row.findViewById(ViewIds.emailSubmitButton).performClick();
    assertEquals("email", rig.payload.get("type"));
    assertEquals("ann@example.org", rig.payload.get("value"));
  }

  @Test
  public void invalidUrlAndPhoneShowErrorsAndAPhoneIsSentWithItsCode() {
    CardRig rig = new CardRig();
    View row = rig.bind("{\"input_card\":{\"type\":\"url\"}}");
    ((EditText) row.findViewById(ViewIds.emailInput)).setText("not a site");
    row.findViewById(ViewIds.submitButton).performClick();
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.errorText).getVisibility());
    assertNull(rig.payload);
    ((EditText) row.findViewById(ViewIds.emailInput)).setText("example.org");
    row.findViewById(ViewIds.submitButton).performClick();
    assertEquals("url", rig.payload.get("type"));
    assertEquals("example.org", rig.payload.get("value"));
    // payload is reset because bind does not clear it, so the following assertNull checks only the
    // phone card.
    rig.payload = null;

    row = rig.bind("{\"input_card\":{\"type\":\"tel\"}}");
    EditText phone = row.findViewById(ViewIds.phoneInput);
    // "12345" is rejected before a country code is picked.
    phone.setText("12345");
    row.findViewById(ViewIds.submitButton).performClick();
    assertEquals(View.VISIBLE, row.findViewById(ViewIds.errorText).getVisibility());
    assertNull(rig.payload);

    // The search narrows the country picker's list. After idling, the Japan(+81) row can be found,
    // and clicking its parent sets the card's code to +81.
    row.findViewById(ViewIds.countryCodeLayout).performClick();
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) picker.findViewById(ViewIds.countrySearchInput)).setText("japan");
    shadowOf(Looper.getMainLooper()).idle();
    ((View) CardRig.find(picker, TextView.class, "Japan(+81)").getParent()).performClick();
    assertEquals("+81", ((TextView) row.findViewById(ViewIds.countryCodeText)).getText().toString());
    phone.setText("4155550100");
    row.findViewById(ViewIds.submitButton).performClick();
    assertEquals("tel", rig.payload.get("type"));
    // The value is the code followed by the digits: "+81" + "4155550100".
    assertEquals("+814155550100", rig.payload.get("value"));
  }
}
