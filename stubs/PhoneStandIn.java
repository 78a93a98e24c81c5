/*
 * Stand-in for the phone and the person who taps: runs the real MainActivity under Robolectric,
 * types the settings given on the command line and prints what the screen shows.
 *
 * Run (see README.md): mvn -q test -Dtest=PhoneStandIn -Durl=... -Dkey=... -Dresto.id=...
 *     -Dresto.name=... -Ddevice=...
 */

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.resto.monitor.MainActivity;
import id.resto.monitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class PhoneStandIn {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen(activity);
        type(activity, R.id.server_url, "url");
        type(activity, R.id.api_key, "key");
        type(activity, R.id.resto_id, "resto.id");
        type(activity, R.id.resto_name, "resto.name");
        type(activity, R.id.device_name, "device");
        System.out.println("tap: Simpan");
        activity.findViewById(R.id.save).performClick();
        printScreen(activity);
    }

    private static void type(Activity activity, int field, String property) {
        ((TextView) activity.findViewById(field)).setText(System.getProperty(property, ""));
    }

    static void printScreen(Activity activity) {
        System.out.println("--- screen ---");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
