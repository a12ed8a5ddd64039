/*
 * Computes the point reached by travelling a distance in metres along a heading in degrees from a
 * start point on a spherical Earth, using the great-circle destination formula.
 */
package app.dialcode;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class GeoUtils {

  public static LatLng computeDestination(LatLng from, double distance, double heading) {
    // Dividing by the Earth's mean radius in metres turns the distance into an angle in radians.
    distance /= 6371009;

    heading = Math.toRadians(heading);
    double fromLat = Math.toRadians(from.latitude);
    double fromLng = Math.toRadians(from.longitude);

    double cosDistance = cos(distance);
    double sinDistance = sin(distance);
    double sinFromLat = sin(fromLat);
    double cosFromLat = cos(fromLat);
    double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * cos(heading);
    double dLng = atan2(
        sinDistance * cosFromLat * sin(heading),
        cosDistance - sinFromLat * sinLat);
    return new LatLng(Math.toDegrees(asin(sinLat)), Math.toDegrees(fromLng + dLng));
  }

}
