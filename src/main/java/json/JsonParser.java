/*
 * Converts JSON text into a tree of Hashtables, ArrayLists and plain values, and writes such trees
 * back out as JSON text. parse reads one value with JSONTokener and passes it to fromOrgJson,
 * which recurses through objects and arrays. toJson lets the recursive write fill a single
 * StringBuilder. write also accepts any Map, Collection, Java array or org.json object. fromJson
 * and serialize only forward to parse and toJson. All methods are static and share no state.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON text to and from the tree of Hashtable (objects), ArrayList (arrays), String, Integer,
 * Long, Double and Boolean that the rest of the library works on. JSON null is left out of
 * objects (a Hashtable holds no nulls) and kept as null in arrays.
 */
public class JsonParser {

  /**
   * Parses any JSON value. Returns null when the text is null or not JSON.
   */
  public static Object parse(String json) {
    // A null input returns straight away, before any tokenizer is built.
    if (json == null) {
      return null;
    }
    try {
      // Only the first value in the text is read. Nothing here checks what follows it.
      return fromOrgJson(new JSONTokener(json).nextValue());
    } catch (JSONException e) {
      // A syntax error gives the same null as the text "null", so a caller cannot tell the two
      // apart.
      return null;
    }
  }

  public static Object fromJson(String json) {
    return parse(json);
  }

  public static String toJson(Object value) {
    StringBuilder sb = new StringBuilder();
    write(sb, value);
    return sb.toString();
  }

  public static String serialize(Object value) {
    return toJson(value);
  }

  /**
   * Recurses depth first, so nested objects and arrays are converted before they are put into
   * their parent.
   */
  private static Object fromOrgJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject obj = (JSONObject) value;
      Hashtable<String, Object> table = new Hashtable<>();
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object v = fromOrgJson(obj.get(key));
        // Hashtable rejects null values, so a converted JSONObject.NULL member is dropped. For
        // example {"a":null,"b":1} becomes a table holding only b.
        if (v != null) {
          table.put(key, v);
        }
      }
      return table;
    } else if (value instanceof JSONArray) {
      JSONArray arr = (JSONArray) value;
      // The capacity is preset from the array length, so the list does not grow while it is
      // filled.
      ArrayList<Object> list = new ArrayList<>(arr.length());
      for (int i = 0; i < arr.length(); i++) {
        // Nulls are added as elements, so positions hold: [1,null] becomes a two-element list with
        // null at index 1.
        list.add(fromOrgJson(arr.get(i)));
      }
      return list;
    } else if (value == JSONObject.NULL) {
      return null;
    }
    // Strings, numbers and booleans are returned as the tokenizer produced them.
    return value;
  }

  /**
   * The branches are tried in order, so a Map is matched before Collection and arrays, and
   * integral types before the generic Number case.
   */
  private static void write(StringBuilder sb, Object value) {
    if (value == null) {
      // A null anywhere, including a map value, is written as the literal null, even though parse
      // would drop such a member.
      sb.append("null");
    } else if (value instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Object o : ((Map<?, ?>) value).entrySet()) {
        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
        if (!first) {
          sb.append(',');
        }
        first = false;
        // Keys go through String.valueOf before quoting, so an Integer key 1 is written as "1".
        sb.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
        write(sb, e.getValue());
      }
      sb.append('}');
    } else if (value instanceof Collection) {
      sb.append('[');
      boolean first = true;
      for (Object o : (Collection<?>) value) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        write(sb, o);
      }
      sb.append(']');
    } else if (value.getClass().isArray()) {
      sb.append('[');
      for (int i = 0; i < Array.getLength(value); i++) {
        if (i > 0) {
          sb.append(',');
        }
        write(sb, Array.get(value, i));
      }
      sb.append(']');
    } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
        || value instanceof Short || value instanceof Byte) {
      sb.append(value);
    } else if (value instanceof Number) {
      // JSON has no token for NaN or Infinity, so these are written as null. For example, 1.5
      // stays 1.5 and Double.NaN becomes null.
      double d = ((Number) value).doubleValue();
      sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(value));
    } else if (value instanceof JSONObject || value instanceof JSONArray) {
      // org.json objects are not Maps or Collections here, so they are written with their own
      // toString.
      sb.append(value.toString());
    } else {
      // Any other type is quoted from its toString. For example, a Character 'x' becomes "x".
      sb.append(JSONObject.quote(value.toString()));
    }
  }
}
