/*
 * Checks whether the app may post notifications, steers the user to fix it, then returns to the
 * web app's settings page. onCreate reads an optional resume token and manage flag from the deep
 * link and finds the first blocked channel. It then takes one of three paths: return at once when
 * all is fine, ask for the Android 13 runtime permission, or open the system notification
 * settings. The permission result and the return from settings both end in reverifyOrigin, which
 * relaunches AppLauncherActivity at the settings fragment and finishes this activity.
 */
package dk.garnenor.growattai;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

public class NotificationSettingsActivity extends Activity {
    private static final String ORIGIN =
            "https://growatt-ai-public.example/";
    private static final int REQ_SYSTEM = 1;
    private static final int REQ_SETTINGS = 2;
    /**
     * Validated resume token from the deep link, or null; reverifyOrigin adds it as
     * notification_resume.
     */
    private String resumeNonce;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView status = new TextView(this);
        status.setText("Kontrollerer appens beskedtilladelse…");
        status.setTextSize(18);
        status.setTextColor(0xffe3eeed);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0xff101b22);
        setContentView(status);

        Uri deepLink = getIntent().getData();
        String nonce = deepLink == null ? null : deepLink.getQueryParameter("resume");
        // Only a 43-character token of letters, digits, underscores or hyphens is kept; anything
        // else, including a missing parameter, becomes null.
        resumeNonce = nonce != null && nonce.matches("[A-Za-z0-9_-]{43}") ? nonce : null;
        boolean manage = deepLink != null && "1".equals(deepLink.getQueryParameter("manage"));
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        String affectedSilentChannel = null;
        // Channels exist only from Android O; even with app notifications on, a channel with no
        // importance counts as a problem, and its id is kept for the settings screen.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            for (NotificationChannel c : manager.getNotificationChannels()) {
                if (c.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    affectedSilentChannel = c.getId();
                    break;
                }
            }
        }

        // manage=1 skips all checks and goes straight to settings.
        if (manage) {
            openSettings(affectedSilentChannel);
            return;
        }
        if (enabled && affectedSilentChannel == null) {
            reverifyOrigin();
            return;
        }
        // The dialog is shown on Android 13 and later when the permission is missing and either
        // the "asked" preference is still unset or the system still allows a rationale; otherwise
        // the settings screen is the only remaining way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && (!getPreferences(MODE_PRIVATE).getBoolean("asked", false)
                        || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    REQ_SYSTEM);
            return;
        }
        openSettings(affectedSilentChannel);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Whatever the user chose, the web app is reloaded so it can re-check.
        if (request == REQ_SYSTEM) reverifyOrigin();
    }

    private void openSettings(String affectedChannel) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (affectedChannel != null) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, affectedChannel);
            } else {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            }
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        // If the chosen settings screen cannot be started, it falls back to the app details
        // screen, and if that also fails, it returns straight to the web app.
        try {
            startActivityForResult(intent, REQ_SETTINGS);
        } catch (Exception e) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())), REQ_SETTINGS);
            } catch (Exception ignored) {
                reverifyOrigin();
            }
        }
    }

    private void reverifyOrigin() {
        Uri.Builder target = Uri.parse(ORIGIN).buildUpon()
                .appendQueryParameter("android", "1");
        if (resumeNonce != null) {
            target.appendQueryParameter("notification_resume", resumeNonce);
        }
        target.fragment("settings");
        Intent launcher = new Intent(this, AppLauncherActivity.class)
                .setData(target.build());
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcher);
        finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_SETTINGS) {
            reverifyOrigin();
        }
    }
}
