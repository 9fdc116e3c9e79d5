/*
 * Runs the app's screens on Robolectric's phone from one start and prints each step. The start is
 * the launcher entry, or a VIEW link from the url system property; notifications=off disables
 * notifications first. The start is resolved to an explicit activity, then the loop builds each
 * screen in the app's package. It denies any permission prompt, cancels any settings request and
 * follows the next started intent. It stops when an intent names no component or a component in
 * another package, and prints that intent's data as the browser URL.
 */
package dk.garnenor.growattai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app on Robolectric's phone; README tells how. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if ("off".equals(System.getProperty("notifications"))) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        }
        String url = System.getProperty("url");
        // Without a url, the start is the app's launcher entry, limited to this package.
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName())
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Throws a NullPointerException if no activity matches the intent.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // An explicit component lets the loop load the class by name; NEW_TASK matches a start
        // from outside an activity.
        intent.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        while (intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("screen: " + intent.getComponent().getShortClassName() + " "
                    + intent.getDataString());
            Activity screen = Robolectric.buildActivity(Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            ShadowActivity shadow = shadowOf(screen);
            // Only the last permission request is answered, and always with a denial.
            ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
            if (prompt != null) {
                System.out.println("prompt: " + Arrays.toString(prompt.requestedPermissions) + ", denied");
                screen.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_DENIED});
            }
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            // A negative request code marks a start that expects no result, so only a real result
            // request gets a cancelled answer.
            if (settings != null && settings.requestCode >= 0) {
                System.out.println("settings: " + settings.intent + " " + settings.intent.getExtras());
                // Acts as if the user backed out of the settings page, which sends the screen on
                // to its next step.
                shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            }
            // The screen's next start decides whether the loop continues inside the app.
            intent = shadow.getNextStartedActivity();
        }
        System.out.println("browser: " + intent.getDataString());
    }
}
