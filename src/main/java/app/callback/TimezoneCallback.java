package app.callback;

import java.util.Map;

/** The time zone the visitor picked (map keys id, name, gmt, offset, tz_name). */
public interface TimezoneCallback {
  void onTimezoneSelected(Map<String, Object> timezone);
}
