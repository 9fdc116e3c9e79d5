package dk.garnenor.growattai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    private static final String ORIGIN = "https://growatt-ai-public.example/?android=1";
    /**
     * 43 characters of letters, digits, underscore and hyphen; the test shows that one extra
     * character gets the token dropped.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private static Activity open(String query) {
        // The query is appended unescaped, so an empty query leaves a bare trailing question mark.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("growattai://notifications?" + query));
        return Robolectric.buildActivity(NotificationSettingsActivity.class, link).setup().get();
    }

    private static Intent settingsOf(Activity screen) {
        // Throws a NullPointerException if no activity was started for a result.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static void assertBackAtOrigin(Activity screen, String expected) {
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(expected, back.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void returnsToTheSettingsPageWithAValidResumeToken() {
        assertBackAtOrigin(open("resume=" + TOKEN),
                ORIGIN + "&notification_resume=" + TOKEN + "#settings");
        // The 44-character token is not carried into the return URL.
        assertBackAtOrigin(open("resume=" + TOKEN + "x"), ORIGIN + "#settings");
    }

    @Test
    public void asksOnceThenOpensSettings() {
        // With notifications disabled, the screen asks for POST_NOTIFICATIONS.
        shadowOf(manager).setNotificationsEnabled(false);
        Activity first = open("");
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // A denial sends the user back to the origin without opening settings.
        first.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertBackAtOrigin(first, ORIGIN + "#settings");
        // A second open, with notifications still off, goes straight to the app's notification
        // settings instead of asking again.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settingsOf(open("")).getAction());
    }

    @Test
    public void manageOpensTheSilencedChannelThenReturns() {
        // IMPORTANCE_NONE blocks the channel, and manage=1 is expected to open that channel's own
        // settings page.
        manager.createNotificationChannel(
                new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_NONE));
        Activity screen = open("manage=1");
        Intent settings = settingsOf(screen);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("alerts", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Even a cancelled result from settings sends the user back to the origin.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertBackAtOrigin(screen, ORIGIN + "#settings");
    }

    @Test
    public void fallsBackToAppDetailsThenToTheOrigin() {
        // Starting an intent that no activity resolves now fails, so opening a settings page fails
        // and the screen returns to the origin.
        shadowOf(app).checkActivities(true);
        assertBackAtOrigin(open("manage=1"), ORIGIN + "#settings");
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app.getPackageName()));
        // An empty ResolveInfo is enough to make the app-details intent resolve, and it then
        // becomes the settings page that is opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        assertEquals(details.getData(), settingsOf(open("manage=1")).getData());
    }
}
