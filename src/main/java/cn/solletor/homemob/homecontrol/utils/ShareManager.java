/*
 * Each call opens the named preferences file in private mode. Loading reads the whole map of that
 * file, and storing edits one key.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores single values in named SharedPreferences files, keeping each value's type.
 */
public class ShareManager {

    private final Context context;

    public ShareManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the value stored under key in file, as the type it was stored with, or null.
     */
    public Object loadObject(String file, String key) {
        // getAll() returns each value with its stored type, so a key written with putBoolean comes
        // back as a Boolean and every other key as a String.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key);
    }

    /**
     * Stores value under key in file; null removes the key. A Boolean stays a Boolean, anything
     * else is stored as text.
     */
    public void storageObject(String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Numbers and other objects become their toString() text, so storing 42 and then
            // loading returns the String "42", not an Integer.
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadObject right after sees the new value.
        editor.apply();
    }
}
