/*
 * Turns a JSON string into an instance of the given class with Gson, logging failures under the
 * notifyMgr tag.
 */
package com.galravia.mmo.notify;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class Tools {

    /**
     * Returns null when the JSON can't be parsed into the class.
     */
    public static <T> T parseJsonToObj(String json, Class<T> cls)
    {
        try {
            // A fresh Gson is built on each call; malformed text raises JsonSyntaxException, a
            // JsonParseException subclass, so it also ends in the catch.
            return new Gson().fromJson(json, cls);
        } catch (JsonParseException e) {
            Log.e("notifyMgr", "parseJsonToObj: " + e);
            return null;
        }
    }
}
