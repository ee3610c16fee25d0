package net.taldatec.wet.easyapartment.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private static final String NAME = "easyapartment";
    private SharedPreferences sp;

    public SharedPreferencesHelper(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        // A missing key reads as an empty string, so an absent value and a stored empty one look
        // the same.
        return sp.getString(key, "");
    }

    public void putValue(String key, String value) {
        // commit() writes synchronously and blocks the calling thread until the value is stored.
        sp.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putValue(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }
}
