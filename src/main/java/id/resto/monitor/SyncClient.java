/*
 * Sends restaurant data as JSON POST requests to a configured web server on background threads.
 * Each public call reads the server URL and API key from SyncSettings first and skips the request
 * when the URL is empty. baseUrl normalizes that URL before an endpoint path is appended, and
 * postJson performs the blocking request, turning any non-2xx reply into an exception. Transaction
 * posts report the outcome through Callback, while heartbeat posts drop any failure.
 */
package id.resto.monitor;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SyncClient {
    /**
     * Receives the outcome of a transaction post: success with a short status text, or failure
     * with the text of the error.
     */
    interface Callback {
        void onResult(boolean success, String message);
    }

    private SyncClient() {}

    /**
     * The stored default URL is non-empty, so a fresh install counts as configured until an empty
     * URL is stored.
     */
    static boolean isConfigured(Context context) {
        return !TextUtils.isEmpty(SyncSettings.serverUrl(context));
    }

    /**
     * Settings are read on the caller thread and only plain values go into the worker lambda. The
     * callback runs on the caller thread when the URL is empty, but on the TransactionSync thread
     * otherwise, so UI work inside it must be posted to the main thread.
     */
    static void postTransactionAsync(Context context, JSONObject transaction, Callback callback) {
        String serverUrl = SyncSettings.serverUrl(context);
        String apiKey = SyncSettings.apiKey(context);
        if (TextUtils.isEmpty(serverUrl)) {
            if (callback != null) {
                callback.onResult(false, "Web belum disetel");
            }
            return;
        }

        new Thread(() -> {
            try {
                postJson(transactionEndpoint(serverUrl), apiKey, transaction);
                if (callback != null) {
                    callback.onResult(true, "terkirim ke web");
                }
            } catch (Exception error) {
                if (callback != null) {
                    callback.onResult(false, "gagal kirim web: " + error.getMessage());
                }
            }
        }, "TransactionSync").start();
    }

    /**
     * Sends no-callback status pings. The payload holds the stored restaurant and device fields
     * plus the given status.
     */
    static void postHeartbeatAsync(Context context, String status) {
        String serverUrl = SyncSettings.serverUrl(context);
        String apiKey = SyncSettings.apiKey(context);
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }

        // The thread keeps only the application context, so a short-lived Context such as an
        // Activity is not held for the length of the request.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("aksara_resto_id", SyncSettings.aksaraRestoId(appContext));
                payload.put("resto_name", SyncSettings.restoName(appContext));
                payload.put("device_name", SyncSettings.deviceName(appContext));
                payload.put("status", status);
                postJson(heartbeatEndpoint(serverUrl), apiKey, payload);
            } catch (Exception ignored) {
                // Heartbeat failures are ignored.
            }
        }, "HeartbeatSync").start();
    }

    /**
     * Blocks for up to about 10 s to connect plus 15 s per read, so it must stay off the main
     * thread. It returns normally only for 2xx status codes.
     */
    private static void postJson(String endpoint, String apiKey, JSONObject payload) throws Exception {
        URL url = new URL(endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-api-key", apiKey);

        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // The body is encoded first so its exact byte length can be declared, which sends a fixed
        // Content-Length instead of chunked streaming.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }

        // This call waits for the reply. Codes outside 200–299 read the error body so the thrown
        // message reads like "HTTP 401 <body>".
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String error = read(connection.getErrorStream());
            throw new IllegalStateException("HTTP " + status + " " + error);
        }
    }

    private static String transactionEndpoint(String serverUrl) {
        return baseUrl(serverUrl) + "/api/transactions";
    }

    private static String heartbeatEndpoint(String serverUrl) {
        return baseUrl(serverUrl) + "/api/heartbeat";
    }

    private static String baseUrl(String serverUrl) {
        String value = serverUrl.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://" + value;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.endsWith("/api/transactions")) {
            return value.substring(0, value.length() - "/api/transactions".length());
        }
        if (value.endsWith("/api/heartbeat")) {
            return value.substring(0, value.length() - "/api/heartbeat".length());
        }
        return value;
    }

    /**
     * Joins the lines without separators. It returns "" when there is no error stream or reading
     * fails, so the error message can still be built.
     */
    private static String read(InputStream stream) {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception ignored) {
            return "";
        }
        return builder.toString();
    }
}
