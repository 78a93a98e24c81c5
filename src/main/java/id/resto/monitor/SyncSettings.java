/*
 * Stores the sync configuration and the monitor state in one private SharedPreferences file.
 * Getters return defaults for missing keys: fixed values for the server URL and API key, "" for
 * the text fields and false for the monitor flag. Writers trim their input, map null to "" and
 * commit through apply(), which saves in the background and makes the new values visible to later
 * reads in the same process.
 */
package id.resto.monitor;

import android.content.Context;
import android.content.SharedPreferences;

final class SyncSettings {
    private static final String PREFS = "sync_settings";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_AKSARA_RESTO_ID = "aksara_resto_id";
    private static final String KEY_RESTO_NAME = "resto_name";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_CASHIER_PACKAGE = "cashier_package";
    private static final String KEY_CASHIER_LABEL = "cashier_label";
    private static final String KEY_MONITOR_ACTIVE = "monitor_active";
    /**
     * Used both when the key has never been written and when save receives a blank value, so these
     * two settings are never stored empty by this class.
     */
    private static final String DEFAULT_SERVER_URL = "https://sync-server.example/resto-transaksi";
    private static final String DEFAULT_API_KEY = "YOUR_API_KEY";

    private SyncSettings() {}

    static String serverUrl(Context context) {
        return prefs(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    static String apiKey(Context context) {
        return prefs(context).getString(KEY_API_KEY, DEFAULT_API_KEY);
    }

    static String aksaraRestoId(Context context) {
        return prefs(context).getString(KEY_AKSARA_RESTO_ID, "");
    }

    static String restoName(Context context) {
        return prefs(context).getString(KEY_RESTO_NAME, "");
    }

    static String deviceName(Context context) {
        return prefs(context).getString(KEY_DEVICE_NAME, "");
    }

    static String cashierPackage(Context context) {
        return prefs(context).getString(KEY_CASHIER_PACKAGE, "");
    }

    static String cashierLabel(Context context) {
        return prefs(context).getString(KEY_CASHIER_LABEL, "");
    }

    /**
     * Defaults to false until setMonitorActive stores a value.
     */
    static boolean monitorActive(Context context) {
        return prefs(context).getBoolean(KEY_MONITOR_ACTIVE, false);
    }

    static void setMonitorActive(Context context, boolean active) {
        prefs(context).edit().putBoolean(KEY_MONITOR_ACTIVE, active).apply();
    }

    /**
     * Package and label are written in one edit, so a reader never sees one updated without the
     * other once apply has run.
     */
    static void saveCashierApp(Context context, String packageName, String label) {
        prefs(context).edit()
                .putString(KEY_CASHIER_PACKAGE, packageName == null ? "" : packageName.trim())
                .putString(KEY_CASHIER_LABEL, label == null ? "" : label.trim())
                .apply();
    }

    /**
     * Writes all five fields in a single edit. Blank URL or key fall back to the defaults, while
     * blank restaurant and device fields are stored as "".
     */
    static void save(
            Context context,
            String serverUrl,
            String apiKey,
            String aksaraRestoId,
            String restoName,
            String deviceName
    ) {
        prefs(context).edit()
                .putString(KEY_SERVER_URL, defaultIfEmpty(serverUrl, DEFAULT_SERVER_URL))
                .putString(KEY_API_KEY, defaultIfEmpty(apiKey, DEFAULT_API_KEY))
                .putString(KEY_AKSARA_RESTO_ID, aksaraRestoId == null ? "" : aksaraRestoId.trim())
                .putString(KEY_RESTO_NAME, restoName == null ? "" : restoName.trim())
                .putString(KEY_DEVICE_NAME, deviceName == null ? "" : deviceName.trim())
                .apply();
    }

    /**
     * For example, "  " gives the fallback and " abc " gives "abc".
     */
    private static String defaultIfEmpty(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * MODE_PRIVATE limits the file to this app's user ID. Each call looks the file up again by
     * name, and Android returns the same cached instance within the process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
