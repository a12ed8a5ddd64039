/*
 * Checks that TimeZoneUtils.searchTimeZones finds a zone from a lowercase city name and returns
 * maps whose "id" entry holds the zone id, with that zone first here.
 */
package app.dialcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneUtilsTest {
  @Test
  public void searchFindsZonesByCityName() {
    java.util.ArrayList<Map<String, Object>> zones = TimeZoneUtils.searchTimeZones("tokyo");
    assertFalse(zones.isEmpty());
    assertEquals("Asia/Tokyo", zones.get(0).get("id"));
  }
}
