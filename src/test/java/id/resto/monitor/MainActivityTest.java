package id.resto.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PhoneStandIn;
import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void savedSettingsComeBackAndBlankUrlAndKeyFallBackToDefaults() {
        MainActivity activity = open();
        assertEquals("Belum ada transaksi", text(activity, R.id.status));
        saveSettings(activity, " kasir.local:8080 ", "secret", "R-7", "Warung Bu Sri", "Kasir 1");

        MainActivity reopened = open();
        assertEquals("kasir.local:8080", text(reopened, R.id.server_url));
        assertEquals("secret", text(reopened, R.id.api_key));
        assertEquals("R-7", text(reopened, R.id.resto_id));
        assertEquals("Warung Bu Sri", text(reopened, R.id.resto_name));
        assertEquals("Kasir 1", text(reopened, R.id.device_name));

        saveSettings(reopened, " ", "", "R-7", "Warung Bu Sri", "Kasir 1");
        assertEquals("https://sync-server.example/resto-transaksi", text(open(), R.id.server_url));
        assertEquals("YOUR_API_KEY", text(open(), R.id.api_key));
    }

    @Test
    public void pickedCashierAppIsSavedAndShown() {
        PhoneStandIn.installApp("com.contoh.kasirku", "KasirKu POS");
        MainActivity activity = open();
        PhoneStandIn.pickApp(activity, "KasirKu POS");
        assertEquals("com.contoh.kasirku", SyncSettings.cashierPackage(activity));
        assertEquals("Aplikasi kasir: KasirKu POS", text(activity, R.id.cashier_app));
        assertEquals("Aplikasi kasir: KasirKu POS", text(open(), R.id.cashier_app));
    }

    @Test
    public void monitorTapsSendHeartbeatsAndStartingOpensTheCashierApp() throws Exception {
        PhoneStandIn.installApp("com.contoh.kasirku", "KasirKu POS");
        MainActivity activity = openWithServer("secret");
        SyncSettings.saveCashierApp(activity, "com.contoh.kasirku", "KasirKu POS");

        activity.findViewById(R.id.monitor).performClick();
        PhoneStandIn.await("HeartbeatSync");
        assertEquals("com.contoh.kasirku", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Berhenti pantau layar", text(open(), R.id.monitor));

        activity.findViewById(R.id.monitor).performClick();
        PhoneStandIn.await("HeartbeatSync");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Mulai pantau layar", text(activity, R.id.monitor));
        String identity = "{\"aksara_resto_id\":\"R-7\",\"resto_name\":\"Warung Bu Sri\",\"device_name\":\"Kasir 1\"";
        assertEquals(Arrays.asList(
                "/api/heartbeat", identity + ",\"status\":\"active\"}",
                "/api/heartbeat", identity + ",\"status\":\"inactive\"}"), received);
    }

    @Test
    public void finalReceiptIsPostedWithThisPhonesIdentity() throws Exception {
        MainActivity activity = postSuccessScreenTo("secret");
        assertEquals("Total 50.000: terkirim ke web", text(activity, R.id.status));
        assertEquals("/api/transactions", received.get(0));
        JSONObject posted = new JSONObject(received.get(1));
        assertEquals("majoo_success", posted.getString("source"));
        assertEquals("45.000", posted.getString("total"));
        assertEquals("5.000", posted.getString("change"));
        assertEquals("R-7", posted.getString("aksara_resto_id"));
        assertEquals("Warung Bu Sri", posted.getString("resto_name"));
        assertEquals("Kasir 1", posted.getString("device_name"));
    }

    @Test
    public void wrongApiKeyShowsTheHttpFailure() throws Exception {
        MainActivity activity = postSuccessScreenTo("another key");
        // The JVM's HttpURLConnection drops a 401 body in streaming mode, so only the status is checked.
        assertTrue(text(activity, R.id.status).startsWith("Total 50.000: gagal kirim web: HTTP 401"));
    }

    @Test
    public void nothingIsPostedWhileMonitoringIsOffNorForOwnScreenOrTooLittleData() throws Exception {
        MainActivity activity = openWithServer("secret");
        activity.onScreenText(screen("01-sukses-kasir.txt"));
        SyncSettings.setMonitorActive(activity, true);
        activity.onScreenText(screen("02-layar-monitor.txt"));
        activity.onScreenText(screen("03-pembayaran-kurang.txt"));
        PhoneStandIn.await("TransactionSync");
        assertEquals(Collections.emptyList(), received);
        assertEquals("Belum ada transaksi", text(activity, R.id.status));
    }

    /**
     * Hands the cashier app's success screen to the app, monitoring on, and waits for its post.
     */
    private MainActivity postSuccessScreenTo(String serverKey) throws Exception {
        MainActivity activity = openWithServer(serverKey);
        SyncSettings.setMonitorActive(activity, true);
        activity.onScreenText(screen("01-sukses-kasir.txt"));
        PhoneStandIn.await("TransactionSync");
        return activity;
    }

    private static String screen(String name) throws Exception {
        return Files.readString(Paths.get("stubs/screens", name));
    }

    /**
     * Starts SyncServer, which takes serverKey, and saves its address without a scheme and with a
     * trailing slash; the app sends the key "secret".
     */
    private MainActivity openWithServer(String serverKey) throws Exception {
        server = SyncServer.start(0, serverKey, received::add);
        MainActivity activity = open();
        saveSettings(activity, "127.0.0.1:" + server.getAddress().getPort() + "/", "secret", "R-7", "Warung Bu Sri", "Kasir 1");
        return activity;
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void saveSettings(MainActivity activity, String... values) {
        int[] fields = {R.id.server_url, R.id.api_key, R.id.resto_id, R.id.resto_name, R.id.device_name};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.save).performClick();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
