package com.megvii.idcardlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the ID-card SDK's utilities: only the id that the licence request sends.
 */
public class Util {

    /**
     * One id per install, made at the first call and kept in the app's preferences.
     */
    public static String getUUIDString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("idcardlib", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
