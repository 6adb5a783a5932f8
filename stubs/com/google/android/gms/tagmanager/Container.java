/*
 * Stand-in for Google's tag manager (com.google.android.gms), which Maven Central does not serve:
 * a small replacement that reads the container bundled as a raw resource, since no fresh one can
 * be fetched. Only the calls the app makes are here.
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

/** Macro values by name; a name the container lacks gives its type's default. */
public class Container {

    private final JSONObject macros;
    private final long lastRefreshTime;

    Container(JSONObject macros, long lastRefreshTime) {
        this.macros = macros;
        this.lastRefreshTime = lastRefreshTime;
    }

    public String getString(String key) {
        return macros.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return macros.optBoolean(key, false);
    }

    public double getDouble(String key) {
        return macros.optDouble(key, 0);
    }

    public long getLong(String key) {
        return macros.optLong(key, 0);
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }
}
