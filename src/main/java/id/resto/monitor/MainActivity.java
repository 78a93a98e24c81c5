package id.resto.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's one screen: the sync settings and a status line.
 */
public final class MainActivity extends Activity {
    private EditText serverUrl;
    private EditText apiKey;
    private EditText aksaraRestoId;
    private EditText restoName;
    private EditText deviceName;
    private TextView status;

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
        status.setText(SyncClient.isConfigured(this) ? R.string.no_transaction : R.string.web_not_set);
        findViewById(R.id.save).setOnClickListener(view -> saveSettings());
        showSettings();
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
}
