/*
 * Keeps the application context in a static field set in onCreate, so static helpers can reach
 * preferences without being passed a Context. getContext returns null until onCreate has run. The
 * class also gives the ROM fingerprint, a random per-install ID kept in the default shared
 * preferences, and a way to open the donation page.
 */
package tk.zalrofen.preventpatch;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

public class PreventPatchApplication extends Application {
    private static final String DONATE_URL = "http://donate.example/preventpatch";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    // The build fingerprint tells one ROM build from another
    public static String getRomInfo() {
        return Build.FINGERPRINT;
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different UUID. Every
     * later call reads back the one stored under install_id.
     */
    public static synchronized String getInstallId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String installId = preferences.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", installId).apply();
        }
        return installId;
    }

    public static void donate(Activity activity) {
        // With no app able to view the URL, the exception is swallowed and the call does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
