/*
 * Rewrites the launch URL for the trusted web activity launcher. For https URLs on the app host,
 * it keeps every other query parameter, drops earlier android and apk_version hints, and appends
 * android=1 plus the installed package's version code and name.
 */
package dk.garnenor.growattai;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public class AppLauncherActivity extends LauncherActivity {
    private static final String APP_HOST =
            "growatt-ai-public.example";

    @Override
    protected Uri getLaunchingUrl() {
        Uri launchingUrl = super.getLaunchingUrl();
        // Any other scheme or host is returned untouched, so only the app's own pages get the
        // hints.
        if (!"https".equals(launchingUrl.getScheme())
                || !APP_HOST.equals(launchingUrl.getHost())) {
            return launchingUrl;
        }

        // Copy the query without any earlier app hints, then append current ones.
        Uri.Builder builder = launchingUrl.buildUpon().clearQuery();
        for (String name : launchingUrl.getQueryParameterNames()) {
            if ("android".equals(name)
                    || "apk_version_code".equals(name)
                    || "apk_version_name".equals(name)) {
                continue;
            }
            for (String value : launchingUrl.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        builder.appendQueryParameter("android", "1");

        // If the package lookup throws, the URL still carries android=1 but has no version
        // parameters.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            builder.appendQueryParameter("apk_version_code", String.valueOf(info.versionCode));
            builder.appendQueryParameter("apk_version_name", info.versionName);
        } catch (Exception ignored) {
            // Version parameters are optional.
        }
        return builder.build();
    }
}
