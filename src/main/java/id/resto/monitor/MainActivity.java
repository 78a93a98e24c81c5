package id.resto.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one screen: the sync settings, the cashier app, the monitor switch and a status line.
 */
public final class MainActivity extends Activity {
    private EditText serverUrl;
    private EditText apiKey;
    private EditText aksaraRestoId;
    private EditText restoName;
    private EditText deviceName;
    private TextView status;
    private TextView cashierApp;
    private Button monitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serverUrl = findViewById(R.id.server_url);
        apiKey = findViewById(R.id.api_key);
        aksaraRestoId = findViewById(R.id.resto_id);
        restoName = findViewById(R.id.resto_name);
        deviceName = findViewById(R.id.device_name);
        status = findViewById(R.id.status);
        cashierApp = findViewById(R.id.cashier_app);
        monitor = findViewById(R.id.monitor);
        status.setText(SyncClient.isConfigured(this) ? R.string.no_transaction : R.string.web_not_set);
        findViewById(R.id.save).setOnClickListener(view -> saveSettings());
        findViewById(R.id.pick_cashier).setOnClickListener(view -> pickCashierApp());
        monitor.setOnClickListener(view -> toggleMonitor());
        showSettings();
        showCashierApp();
        showMonitorState();
    }

    /**
     * Called by the phone's screen capture and text recognition with the text read off one
     * captured screen. While monitoring is on, a final receipt with enough data is posted with
     * this phone's identity, and the result shows in the status line.
     */
    public void onScreenText(String rawText) {
        if (!SyncSettings.monitorActive(this)) {
            return;
        }
        JSONObject transaction = ReceiptParser.parse(rawText);
        if (!ReceiptParser.looksLikeFinalReceipt(rawText, transaction)
                || !ReceiptParser.hasMinimumReceiptData(rawText, transaction)) {
            return;
        }
        try {
            transaction.put("aksara_resto_id", SyncSettings.aksaraRestoId(this));
            transaction.put("resto_name", SyncSettings.restoName(this));
            transaction.put("device_name", SyncSettings.deviceName(this));
        } catch (JSONException ignored) {
            // Only a null name throws.
        }
        String total = ReceiptParser.bestTotal(transaction, null);
        SyncClient.postTransactionAsync(this, transaction, (success, message) ->
                runOnUiThread(() -> status.setText(getString(R.string.sync_result, total, message))));
    }

    private void saveSettings() {
        SyncSettings.save(
                this,
                serverUrl.getText().toString(),
                apiKey.getText().toString(),
                aksaraRestoId.getText().toString(),
                restoName.getText().toString(),
                deviceName.getText().toString()
        );
        showSettings();
    }

    private void showSettings() {
        serverUrl.setText(SyncSettings.serverUrl(this));
        apiKey.setText(SyncSettings.apiKey(this));
        aksaraRestoId.setText(SyncSettings.aksaraRestoId(this));
        restoName.setText(SyncSettings.restoName(this));
        deviceName.setText(SyncSettings.deviceName(this));
    }

    /**
     * Lists the phone's apps that have a launcher entry, by their labels.
     */
    private void pickCashierApp() {
        PackageManager packageManager = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(launcher, 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_cashier)
                .setItems(labels, (dialog, which) -> {
                    SyncSettings.saveCashierApp(this, apps.get(which).activityInfo.packageName, labels[which].toString());
                    showCashierApp();
                })
                .show();
    }

    private void showCashierApp() {
        cashierApp.setText(getString(R.string.cashier_app, SyncSettings.cashierLabel(this)));
    }

    /**
     * Starting also opens the chosen cashier app, when it is installed.
     */
    private void toggleMonitor() {
        boolean active = !SyncSettings.monitorActive(this);
        SyncSettings.setMonitorActive(this, active);
        SyncClient.postHeartbeatAsync(this, active ? "active" : "inactive");
        showMonitorState();
        Intent cashier = active ? getPackageManager().getLaunchIntentForPackage(SyncSettings.cashierPackage(this)) : null;
        if (cashier != null) {
            startActivity(cashier);
        }
    }

    private void showMonitorState() {
        monitor.setText(SyncSettings.monitorActive(this) ? R.string.stop_monitor : R.string.start_monitor);
    }
}
