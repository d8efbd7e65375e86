/*
 * Stand-in for the host's API: the helper methods the connector calls.
 */
package branobex.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Util {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static String getString(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /** A Boolean true, or a string "true" in any case; a null map gives false. */
    public static boolean getBoolean(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    /** Splits a comma-separated list, trimming each item; null gives null. */
    public static List<String> csvToList(String csv) {
        if (csv == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String item : csv.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static int size(Collection c) {
        return c == null ? 0 : c.size();
    }
}
