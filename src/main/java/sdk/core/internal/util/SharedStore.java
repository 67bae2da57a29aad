/*
 * A lazily created singleton over the private SharedPreferences file qn_sdk_store. It reads and
 * writes long values by key, and getInstance is synchronized so only one instance is made.
 */
package sdk.core.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between runs (the last online check time per appId), in SharedPreferences.
 */
public class SharedStore {
    private static SharedStore instance;
    private final SharedPreferences prefs;

    private SharedStore(Context context) {
        prefs = context.getSharedPreferences("qn_sdk_store", Context.MODE_PRIVATE);
    }

    public static synchronized SharedStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds the first caller's
            // Activity. Later calls ignore the context they pass.
            instance = new SharedStore(context.getApplicationContext());
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply writes to disk asynchronously, but getLong sees the new value at once.
        prefs.edit().putLong(key, value).apply();
    }
}
