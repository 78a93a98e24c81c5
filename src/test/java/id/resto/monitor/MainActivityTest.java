package id.resto.monitor;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void savedSettingsComeBackAndBlankUrlAndKeyFallBackToDefaults() {
        MainActivity activity = open();
        assertEquals("Belum ada transaksi", text(activity, R.id.status));
        saveSettings(activity, " 10.0.2.2:8080 ", "secret", "R-7", "Warung Bu Sri", "Kasir 1");

        MainActivity reopened = open();
        assertEquals("10.0.2.2:8080", text(reopened, R.id.server_url));
        assertEquals("secret", text(reopened, R.id.api_key));
        assertEquals("R-7", text(reopened, R.id.resto_id));
        assertEquals("Warung Bu Sri", text(reopened, R.id.resto_name));
        assertEquals("Kasir 1", text(reopened, R.id.device_name));

        saveSettings(reopened, " ", "", "R-7", "Warung Bu Sri", "Kasir 1");
        assertEquals("https://sync-server.example/resto-transaksi", text(open(), R.id.server_url));
        assertEquals("YOUR_API_KEY", text(open(), R.id.api_key));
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
