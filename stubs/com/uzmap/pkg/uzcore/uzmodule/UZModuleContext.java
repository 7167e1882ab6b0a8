/*
 * Stand-in for the app engine's per-call context (host program, not served by any registry): one
 * JS call's JSON params, and the callback that its result goes to.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class UZModuleContext {

    /** The JS side of a call: receives each result given to success(). */
    public interface Callback {
        void onResult(JSONObject ret, boolean del);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params == null ? new JSONObject() : params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    /** fs://a/b maps to the app's storage folder fs/a/b; plain paths and "" stay as they are. */
    public String makeRealPath(String path) {
        if (path != null && path.startsWith("fs://")) {
            return new File(new File(Environment.getExternalStorageDirectory(), "fs"), path.substring(5)).getAbsolutePath();
        }
        return path;
    }

    public void success(JSONObject ret, boolean del) {
        if (callback != null) {
            callback.onResult(ret, del);
        }
    }
}
