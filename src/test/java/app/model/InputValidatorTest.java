/*
 * Checks the input validator of ChatMessage2 for each format keyword, built from a meta table
 * nested the way the message payload carries it, with an error text that only names the format.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

  /**
   * Nests the format under "validate" inside "display_card" inside the meta table, the path
   * getDisplayCard().getValidate() reads.
   */
  private static ChatMessage2.InputValidator validator(String format) {
    Hashtable<String, Object> validate = new Hashtable<>();
    validate.put("format", format);
    validate.put("error", "Bad " + format);
    Hashtable<String, Object> card = new Hashtable<>();
    card.put("validate", validate);
    Hashtable<String, Object> meta = new Hashtable<>();
    meta.put("display_card", card);
    return new ChatMessage2(meta).getDisplayCard().getValidate();
  }

  @Test
  public void fixedFormats() {
    assertTrue(validator("name").isValid("anything at all"));
    // Spaces around the address are ignored, while "ann@" with no domain is rejected.
    assertTrue(validator("email").isValid(" ann@example.org "));
    assertFalse(validator("email").isValid("ann@"));
    assertTrue(validator("phoneno").isValid("+1 (415) 555-0100"));
    // Eight plain digits pass as a phone number but five do not.
    assertTrue(validator("phoneno").isValid("12345678"));
    assertFalse(validator("phoneno").isValid("12345"));
    assertTrue(validator("number").isValid(" 42 "));
    assertFalse(validator("number").isValid("4x2"));
    assertTrue(validator("website").isValid("https://example.org/a"));
    assertFalse(validator("website").isValid("not a site"));
  }

  @Test
  public void numericRangeCountsDigitsOfNumbersOnly() {
    // "numeric(3-5)" accepts only digit strings of 3 to 5 digits; "12a4" fails on the letter even
    // though its length fits.
    ChatMessage2.InputValidator v = validator("numeric(3-5)");
    assertTrue(v.isValid("1234"));
    assertFalse(v.isValid("12"));
    assertFalse(v.isValid("123456"));
    assertFalse(v.isValid("12a4"));
    // "digits:4" wants exactly four digits, leading zeros included, so "0042" passes and "00421"
    // fails.
    assertTrue(validator("digits:4").isValid("0042"));
    assertFalse(validator("digits:4").isValid("00421"));
  }

  @Test
  public void lengthRangeCountsAnyText() {
    // "length(2-4)" counts any characters, so "ab1" passes while 1 and 5 characters fail.
    ChatMessage2.InputValidator v = validator("length(2-4)");
    assertTrue(v.isValid("ab1"));
    assertFalse(v.isValid("a"));
    assertFalse(v.isValid("abcde"));
    // "chars:3" is only an upper bound: the empty string passes and four characters fail.
    assertTrue(validator("chars:3").isValid(""));
    assertFalse(validator("chars:3").isValid("abcd"));
  }

  @Test
  public void unknownFormatAcceptsAnything() {
    // A format the validator does not know accepts any input.
    assertTrue(validator("postcode").isValid("?!"));
  }
}
