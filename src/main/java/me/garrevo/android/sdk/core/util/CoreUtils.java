/*
 * Static helpers for wrapping counters, lenient long parsing, random draws, and turning org.json
 * arrays into lists or long arrays; no method keeps any state.
 */
package me.garrevo.android.sdk.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class CoreUtils {


    public static long incrementLong(long value) {
        // At Long.MAX_VALUE the counter restarts at 1 instead of overflowing to a negative number.
        return value != Long.MAX_VALUE ? value + 1 : 1L;
    }

    public static long parseLongOrZero(String value) {
        // Null input and non-numeric text both give 0; for example, "12a" gives 0.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0L;
        }
    }


    public static <T> List<T> jsonArrayToList(JSONArray array) throws JSONException {
        List<T> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0, count = array.length(); i < count; i++) {
                // The cast is unchecked, so a wrong T fails only where the caller reads the
                // element.
                T value = (T) array.get(i);
                result.add(value);
            }
        }
        return result;
    }

    public static int randomInt() {
        try {
            // The bound is exclusive, so results run from 0 to 100000 inclusive.
            return new Random().nextInt(100001);
        } catch (Throwable t) {
            // ignored
        }
        return 0;
    }

    public static double randomDouble() {
        try {
            return new Random().nextDouble();
        } catch (Throwable t) {
            // ignored
        }
        return 0.0;
    }


    public static long[] jsonArrayToLongs(JSONArray array) {
        long[] result = null;
        if (array != null) {
            result = new long[array.length()];
            for (int i = 0; i < result.length; i++) {
                // Entries that optLong cannot read as a long become 0. A null array returns null,
                // not an empty array.
                result[i] = array.optLong(i, 0);
            }
        }
        return result;
    }
}
