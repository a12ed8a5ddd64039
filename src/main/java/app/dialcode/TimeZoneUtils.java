/*
 * Builds maps describing time zones, holding the id, short name, localized GMT offset text,
 * current offset in milliseconds and display name. It does this for the device's own zone and for
 * every zone id containing a slash. searchTimeZones filters by name or GMT text and sorts the
 * results by offset with MapKeyComparator. indexOfZoneId then finds an entry by id in such a list.
 */
package app.dialcode;

import android.os.Build;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneUtils {
  static class MapKeyComparator implements Comparator<Map<?, ?>> {
    private String key;

    public MapKeyComparator(String key) {
      this.key = key;
    }

    private boolean isComparable(Object obj) {
      return (obj != null && obj instanceof Comparable);
    }

    @SuppressWarnings("unchecked")
    public int compare(Map<?, ?> first, Map<?, ?> second) {
      Object firstValue = first.get(key);
      Object secondValue = second.get(key);

      // Null or non-Comparable values sort after comparable ones, and two such values compare as
      // equal.
      if (!isComparable(firstValue)) {
        return isComparable(secondValue) ? 1 : 0;
      } else if (!isComparable(secondValue)) {
        return -1;
      } else {
        return ((Comparable<Object>) firstValue).compareTo((Comparable<Object>) secondValue);
      }
    }
  }

  private static Map<String, Object> buildZoneEntry(TimeZone zone, String gmtOffset,
                                                    String zoneName, int offset) {
    Map<String, Object> zoneMap = new HashMap<String, Object>();
    zoneMap.put("id", zone.getID());
    zoneMap.put("name", zoneName);
    zoneMap.put("gmt", gmtOffset);
    zoneMap.put("offset", offset);
    zoneMap.put("tz_name", zone.getDisplayName());
    return zoneMap;
  }

  public static Map<String, Object> getLocalZoneInfo() {
    Locale current = Locale.getDefault();
    Date date = new Date();

    TimeZone zone = TimeZone.getDefault();
    String zoneId = zone.getID();
    // Drops everything up to the last slash and turns underscores into spaces, so America/New_York
    // becomes New York.
    String zoneName = zoneId.replaceAll(".*/", "").replaceAll("_", " ");
    String gmtOffset = formatGmtOffset(current, zone, date);
    int offset = zone.getOffset(date.getTime());
    return buildZoneEntry(zone, gmtOffset, zoneName, offset);
  }

  private static String formatGmtOffset(Locale current, TimeZone zone, Date date) {
    SimpleDateFormat gmtFormat = new SimpleDateFormat("ZZZZ", current);
    gmtFormat.setTimeZone(zone);
    String gmt = gmtFormat.format(date);
    // On API 18 and later, the GMT text is wrapped with Unicode direction marks matching the
    // locale's layout direction, so it renders correctly inside right-to-left text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      TextDirectionHeuristic heuristic = TextUtils.getLayoutDirectionFromLocale(current) == View.LAYOUT_DIRECTION_RTL ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
      gmt = BidiFormatter.getInstance().unicodeWrap(gmt, heuristic);
    }
    return gmt;
  }

  public static int indexOfZoneId(ArrayList<Map<String, Object>> zoneList, String zoneId) {
    // Returns the index of the first entry whose id equals zoneId, or -1 when none matches; a null
    // zoneId throws.
    for (int k = 0, N = zoneList.size(); k < N; k++) {
      Map<String, Object> zoneMap = zoneList.get(k);
      String entryZoneId = (String) zoneMap.get("id");
      if (zoneId.equals(entryZoneId)) {
        return k;
      }
    }
    return -1;
  }

  public static ArrayList<Map<String, Object>> searchTimeZones(String searchText) {
    Locale current = Locale.getDefault();
    Date date = new Date();

    String[] zoneIds = TimeZone.getAvailableIDs();
    ArrayList<Map<String, Object>> zoneList = new ArrayList<Map<String, Object>>();
    for (int i = 0; i < zoneIds.length; i++) {
      TimeZone zone = TimeZone.getTimeZone(zoneIds[i]);
      String zoneId = zoneIds[i];
      // Only ids containing a slash are listed.
      if (!zoneId.matches(".*/.*")) {
        continue;
      }
      String zoneName = zoneId.replaceAll(".*/", "").replaceAll("_", " ");
      String gmtOffset = formatGmtOffset(current, zone, date);
      // searchText is compared as given against the lowercased name and GMT text, so matching
      // ignores case only when the caller passes lowercase text; null keeps every zone.
      if (searchText != null && !zoneName.toLowerCase().contains(searchText) && !gmtOffset.toLowerCase().contains(searchText)) {
        continue;
      }
      int offset = zone.getOffset(date.getTime());
      zoneList.add(buildZoneEntry(zone, gmtOffset, zoneName, offset));
    }
    if (zoneList.size() > 0) {
      // Sorting uses the offset at the current instant, so a zone in daylight time sorts by its
      // shifted offset.
      Collections.sort(zoneList, new MapKeyComparator("offset"));
    }
    return zoneList;
  }
}
