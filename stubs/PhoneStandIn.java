/*
 * Stand-in for the phone and the person who taps: runs the real MainActivity under Robolectric,
 * types the settings given on the command line, installs and picks the cashier app given there,
 * starts monitoring, hands the app each text file of the screens folder as the text read off one
 * captured screen, stops monitoring, and prints what the screen shows. It stands in for the
 * phone's screen capture and text recognition too.
 *
 * Run (see README.md): mvn -q test -Dtest=PhoneStandIn -Durl=... -Dkey=... -Dresto.id=...
 *     -Dresto.name=... -Ddevice=... -Dcashier.package=... -Dcashier.label=... -Dscreens=folder
 */

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.resto.monitor.MainActivity;
import id.resto.monitor.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public final class PhoneStandIn {
    @Test
    public void run() throws InterruptedException, IOException {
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

        String cashierLabel = System.getProperty("cashier.label", "");
        installApp(System.getProperty("cashier.package", ""), cashierLabel);
        System.out.println("tap: Pilih aplikasi kasir, then " + cashierLabel);
        pickApp(activity, cashierLabel);
        System.out.println("tap: monitor button");
        activity.findViewById(R.id.monitor).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("opened app: " + (opened == null ? "none" : opened.getComponent().getPackageName()));
        await("HeartbeatSync");
        printScreen(activity);

        File[] screens = new File(System.getProperty("screens", "stubs/screens")).listFiles(File::isFile);
        Arrays.sort(screens);
        for (File screen : screens) {
            activity.onScreenText(Files.readString(screen.toPath()));
            await("TransactionSync");
            System.out.println("screen " + screen.getName() + " -> " + ((TextView) activity.findViewById(R.id.status)).getText());
        }

        System.out.println("tap: monitor button");
        activity.findViewById(R.id.monitor).performClick();
        await("HeartbeatSync");
        printScreen(activity);
    }

    /**
     * Puts an app with a launcher entry among the phone's apps.
     */
    public static void installApp(String packageName, String label) {
        ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        phone.installPackage(app);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        phone.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        phone.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Taps "Pilih aplikasi kasir", then the app with this label in the list.
     */
    public static void pickApp(Activity activity, String label) {
        activity.findViewById(R.id.pick_cashier).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        list.clickOnItem(Arrays.asList(list.getItems()).indexOf(label));
    }

    /**
     * Waits for the app's threads of this name, then runs what they moved to the main thread.
     */
    public static void await(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int field, String property) {
        ((TextView) activity.findViewById(field)).setText(System.getProperty(property, ""));
    }

    private static void printScreen(Activity activity) {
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
