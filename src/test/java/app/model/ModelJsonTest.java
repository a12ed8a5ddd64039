/*
 * Each test parses a JSON string with JsonParser into Hashtables and builds a model from it; most
 * then parse the model's toString output again and check the second model, so a field lost or
 * changed in writing fails the test. The last test builds a StoredMessage from a MatrixCursor row
 * laid out with the message table's column names.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import java.util.Hashtable;

import json.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models' JSON: parsed server payloads in, toString out, and back. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

  /**
   * A two-message offline form; only the first message sets skippable and an input card, so the
   * second checks the defaults.
   */
  private static final String FORM = "{\"visitor_question\":\"Hi\",\"form_type\":\"offline\",\"dname\":\"Bot\","
      + "\"msglist\":[{\"msg\":\"Your name?\",\"dname\":\"Bot\",\"meta\":{\"field_name\":\"visitor_name\",\"skippable\":true,"
      + "\"input_card\":{\"type\":\"name\",\"maxlength\":40}}},{\"msg\":\"Your email?\",\"meta\":{\"format\":\"email\"}}]}";

  @Test
  public void formRequestSurvivesARoundTrip() {
    FormRequest first = new FormRequest((Hashtable) JsonParser.parse(FORM));
    // Assertions read the model rebuilt from toString, so they cover the written JSON as well as
    // the first parse.
    FormRequest again = new FormRequest((Hashtable) JsonParser.parse(first.toString()));
    assertEquals("offline", again.getFormType());
    assertEquals(2, again.getMessages().size());
    ChatMessage name = again.getMessages().get(0);
    assertEquals("Your name?", name.getText());
    assertEquals("visitor_name", name.getMessageMeta().getFieldName());
    assertTrue(name.getMessageMeta().isSkippable());
    assertEquals("name", name.getMessageMeta().getInputCard().getType());
    assertEquals(40, name.getMessageMeta().getInputCard().getMaxLength());
    // The second message has no skippable key, so it reads false.
    assertFalse(again.getMessages().get(1).getMessageMeta().isSkippable());
  }

  @Test
  public void messageDetailsReadNumbersGivenAsTextAndKeepThem() {
    // size and width are given as text and rating and userid as numbers; the agent name comes from
    // the nested opruser object.
    MessageDetails details = new MessageDetails((Hashtable) JsonParser.parse(
        "{\"fName\":\"a b.png\",\"size\":\"2048\",\"rating\":3,\"userid\":77,\"opruser\":{\"name\":\"Ann\"},\"dim\":{\"width\":\"4\"}}"));
    MessageDetails again = new MessageDetails((Hashtable) JsonParser.parse(details.toString()));
    assertEquals("a b.png", again.getFileName());
    // "2048" given as text still reads back as the number 2048 after the round trip.
    assertEquals(2048L, again.getSize());
    assertEquals(3, again.getRating());
    assertEquals(77L, again.getAgentId());
    assertEquals("Ann", again.getAgentName());
  }

  @Test
  public void departmentIsReadyOnlyWhenAvailableAndNotEngaged() {
    // Status "TRUE" is ready without any is_engaged key.
    assertTrue(new Agent((Hashtable) JsonParser.parse("{\"id\":1,\"name\":\"Sales\",\"status\":\"TRUE\"}")).isReady());
    // is_engaged may be given as the text "false" and still counts as not engaged.
    assertTrue(new Agent((Hashtable) JsonParser.parse("{\"id\":\"2\",\"status\":\"available\",\"is_engaged\":\"false\"}")).isReady());
    // An available department that is engaged is not ready, and status "busy" is never ready.
    assertFalse(new Agent((Hashtable) JsonParser.parse("{\"id\":\"3\",\"status\":\"available\",\"is_engaged\":true}")).isReady());
    assertFalse(new Agent((Hashtable) JsonParser.parse("{\"id\":\"4\",\"status\":\"busy\"}")).isReady());
  }

  @Test
  public void storedMessageKeepsGoodJsonColumnsWhenOneIsBroken() {
    // Column names as StoredMessage reads them from the messages table.
    String[] columns = {"_id", "CHATID", "CONVID", "SENDER", "DNAME", "MSGID", "STIME", "CTIME", "TYPE", "STATUS", "TEXT",
        "IS_BOT", "RESPONDED_VALUE", "META", "MSGMETA"};
    MatrixCursor cursor = new MatrixCursor(columns);
    // RESPONDED_VALUE holds malformed JSON while META and MSGMETA are valid, and IS_BOT is 1.
    cursor.addRow(new Object[]{5, "ch1", "cv1", "bot1", "Bot", "m1", 10L, 11L, 9, 5, "Pick one", 1,
        "[not json", "{\"size\":12}", "{\"typing_delay\":2,\"input_card\":{\"type\":\"select\",\"options\":[\"a\",\"b\"]}}"});
    cursor.moveToFirst();
    StoredMessage message = new StoredMessage(cursor);
    cursor.close();
    // The broken column reads as null while META and MSGMETA still parse in full.
    assertNull(message.getRespondedValue());
    assertEquals(12L, message.getMeta().getSize());
    assertEquals(2, message.getMsgMeta().getTypingDelay());
    assertTrue(message.isBot());
    assertTrue(message.hasInputCard());
  }
}
