/*
 * Checks that GeoUtils.computeDestination puts a point at the asked distance and heading, then
 * measures it back with Android's Location.distanceBetween under Robolectric.
 */
package app.dialcode;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {
  @Test
  public void destinationLiesAtTheDistanceAndHeading() {
    LatLng from = new LatLng(48.0, 11.0);
    // Heading 90 is due east; distanceBetween writes metres to result[0] and the initial bearing
    // to result[1], checked within 20 m and 0.1 degree.
    LatLng to = GeoUtils.computeDestination(from, 5000, 90);
    float[] result = new float[2];
    Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
    assertEquals(5000, result[0], 20);
    assertEquals(90, result[1], 0.1);
  }
}
