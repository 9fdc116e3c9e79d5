/*
 * Checks, under Robolectric, which URL AppLauncherActivity passes on when started by a launcher or
 * by a link. browserUrl builds the start intent, runs the activity through setup, and reads the
 * data of the next activity it started. The cases assert that a launcher start opens the origin
 * with android=1 and the manifest's version code and name, that an https origin link has those
 * three parameters moved to the end with new values, and that other links pass through unchanged.
 */
package dk.garnenor.growattai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {
    private static String browserUrl(String link) {
        // A null link stands for a launcher start, with ACTION_MAIN and no data.
        Intent start = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // As a phone's launcher or browser starts it.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLauncherActivity activity =
                Robolectric.buildActivity(AppLauncherActivity.class, start).setup().get();
        // Throws a NullPointerException if the activity started nothing.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void opensTheOriginWithTheManifestsVersionHints() {
        assertEquals("https://growatt-ai-public.example/?android=1&apk_version_code=1"
                + "&apk_version_name=1.0", browserUrl(null));
        // Repeated tab values, x and the fragment keep their order; android=0, apk_version_code=9
        // and apk_version_name=old are dropped, then android=1, code 1 and name 1.0 follow.
        assertEquals("https://growatt-ai-public.example/app?tab=a&tab=b&x=1&android=1"
                        + "&apk_version_code=1&apk_version_name=1.0#settings",
                browserUrl("https://growatt-ai-public.example/app?android=0&tab=a"
                        + "&apk_version_code=9&tab=b&apk_version_name=old&x=1#settings"));
        // Plain http on the same host is not rewritten; android=0 stays.
        assertEquals("http://growatt-ai-public.example/?android=0",
                browserUrl("http://growatt-ai-public.example/?android=0"));
        assertEquals("https://other.example/?android=0", browserUrl("https://other.example/?android=0"));
    }
}
