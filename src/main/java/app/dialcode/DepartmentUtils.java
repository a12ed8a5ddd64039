/*
 * Reads the departments array from the chat config and turns its entries into Agent objects. It
 * also offers lookups by id and a filter that narrows the list for a trigger or for departments
 * set in ChatSdk.ThemeStyles. Every method reads the config again on each call. Malformed data is
 * logged instead of thrown, so callers get an empty list or null rather than an exception.
 */
package app.dialcode;

import app.model.Agent;
import app.common.AppUtils;
import json.JsonParser;
import app.chat.ChatSdk;

import java.util.ArrayList;
import java.util.Hashtable;

public class DepartmentUtils {
  public static ArrayList<Agent> getDepartments() {
    ArrayList<Agent> deps = new ArrayList<Agent>();
    try {
      Hashtable<?, ?> record = ChatUtils.getConfig();
      if (record != null) {
        try {
          // If the departments key is missing, array is null and the size call throws; the inner
          // catch logs it and the empty list is returned.
          ArrayList<Hashtable<?, ?>> array = (ArrayList<Hashtable<?, ?>>) record.get("departments");
          for (int i = 0; i < array.size(); i++) {
            Hashtable<?, ?> department = (Hashtable<?, ?>) array.get(i);
            deps.add(new Agent(department));
          }
        } catch (Exception e) {
          ChatUtils.logException(e);
        }
      }
    } catch (Exception e) {
      ChatUtils.logException(e);
    }
    return deps;
  }

  public static Agent getDepartmentById(String departId) {
    Hashtable<?, ?> department;
    Agent dept = null;
    try {
      Hashtable<?, ?> record = ChatUtils.getConfig();
      if (record != null && departId != null) {
        try {
          ArrayList<Hashtable<?, ?>> array = (ArrayList<Hashtable<?, ?>>) record.get("departments");
          if (array != null) {
            for (int i = 0; i < array.size(); i++) {
              department = (Hashtable<?, ?>) array.get(i);
              String id = ChatUtils.asString(department.get("id"));
              // Ids are matched case-insensitively and the first match wins; a null departId or a
              // missing array returns null without an exception.
              if (departId.equalsIgnoreCase(id)) {
                dept = new Agent(department);
                break;
              }
            }
          }
        } catch (Exception e) {
          ChatUtils.logException(e);
        }
      }
    } catch (Exception e) {
      ChatUtils.logException(e);
    }
    return dept;
  }

  public static String getDepartmentName(String departId) {
    Hashtable<?, ?> department;
    String name = null;
    try {
      Hashtable<?, ?> record = ChatUtils.getConfig();
      if (record != null) {
        try {
          ArrayList<Hashtable<?, ?>> array = (ArrayList<Hashtable<?, ?>>) record.get("departments");
          for (int i = 0; i < array.size(); i++) {
            department = (Hashtable<?, ?>) array.get(i);
            String id = ChatUtils.asString(department.get("id"));
            // A null departId or a missing array throws inside the try here; it is logged and null
            // is returned.
            if (departId.equalsIgnoreCase(id)) {
              name = ChatUtils.asString(department.get("name"));
              break;
            }
          }
        } catch (Exception e) {
          ChatUtils.logException(e);
        }
      }
    } catch (Exception e) {
      ChatUtils.logException(e);
    }
    return name;
  }

  /**
   * Filters in up to three optional stages: trigger_depts ids from preferences when isTrigger is
   * set, then ThemeStyles department names, then a single departId. The output of each stage
   * becomes the input of the next.
   */
  public static ArrayList<Agent> filterDepartments(boolean isTrigger, String departId) {
    ArrayList<Agent> candidates = getDepartments();
    ArrayList<Agent> result = new ArrayList<Agent>();
    if (isTrigger && AppUtils.getPreferences().getString("trigger_depts", null) != null) {
      String key = AppUtils.getPreferences().getString("trigger_depts", "");
      ArrayList<String> triggerDepts = (ArrayList<String>) JsonParser.parse(key);
      for (Agent department : candidates) {
        // If the trigger_depts value does not parse to an array, triggerDepts is null, no
        // department passes, and the candidates become empty.
        if (triggerDepts != null && triggerDepts.contains(department.getId())) {
          result.add(department);
        }
      }
      candidates = result;
      result = new ArrayList<Agent>();
    }

    if (ChatSdk.ThemeStyles.getDepartment() != null || ChatSdk.ThemeStyles.getDepartments() != null) {
      ArrayList<String> depts = ChatSdk.ThemeStyles.getDepartments();
      // A single configured department name is wrapped in a one-element list so both settings go
      // through the same name match.
      if (depts == null) {
        depts = new ArrayList<String>();
        depts.add(ChatSdk.ThemeStyles.getDepartment());
      }
      for (Agent department : candidates) {
        if (depts.contains(department.getName())) {
          if (!department.getId().trim().isEmpty()) {
            result.add(department);
          }
        }
      }
      // When no department matches the configured names, the earlier candidates are kept instead
      // of returning an empty list.
      candidates = !result.isEmpty() ? result : candidates;
      if (departId != null) {
        boolean deptFound = false;
        result = new ArrayList<Agent>();
        for (Agent department : candidates) {
          if (department.getId().equals(departId)) {
            result.add(department);
            deptFound = true;
            break;
          }
        }
        // An unmatched departId leaves candidates unchanged. For example, candidates A, B, C with
        // departId B return [B], while departId D returns [A, B, C].
        if (deptFound) {
          candidates = result;
        }
      }
    }
    return candidates;
  }
}
