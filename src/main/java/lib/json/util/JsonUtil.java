package lib.json.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Writes a map or a JSONObject as JSON text. Nested maps, lists, JSONObjects and JSONArrays are
 * written as JSON too. Returns null when the value cannot be written.
 */
public class JsonUtil {

    public static String toJson(Map<String, ?> map) {
        return toJsonString(map);
    }

    public static String toJsonString(Map<String, ?> map) {
        try {
            return new JSONObject(map).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJsonString(JSONObject json) {
        return json != null ? json.toString() : null;
    }
}
