/*
 * Robolectric tests of the launch and about screens. Each writes a services.jar with its own dex
 * text and launches through Start.launch. It then checks shown texts, started intents,
 * preferences, the backup zip and the root commands recorded in Shell.SU.commands. The tests pin
 * the preference keys first_backup_created and rom_info, the backup zip layout built by PatchFlow,
 * and the exact command sequence for a recovery restore.
 */
package tk.zalrofen.preventpatch.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import eu.chainfire.libsuperuser.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.R;
import tk.zalrofen.preventpatch.patch.PatchFlow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tk.zalrofen.preventpatch.Start.launch;
import static tk.zalrofen.preventpatch.Start.makeServicesJar;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Package of the companion app whose install state and launch button the launch screen shows.
     */
    private static final String PREVENT = "me.piebridge.prevent";

    private static String text(LaunchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAsksForStorageAndShowsCompanionAndUnpatchedStatus() throws Exception {
        makeServicesJar("start");
        LaunchActivity activity = launch();
        assertTrue(activity.getApplication() instanceof PreventPatchApplication);
        // A fresh Robolectric package manager does not know the companion, and nothing has been
        // patched yet.
        assertEquals("阻止运行未安装", text(activity, R.id.text_prevent_install_status));
        assertEquals("未打补丁", text(activity, R.id.text_patch_status));
        // Storage is not granted at start, so the RxPermissions class here calls
        // ActivityCompat.requestPermissions, which the shadow records.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The unpatched status is drawn in the gray color.
        assertEquals(activity.getResources().getColor(R.color.colorGray),
                ((ColorDrawable) activity.findViewById(R.id.image_patch_status).getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.button_patch).isShown());
    }

    @Test
    public void firstBackupIsWrittenAndMadeAgainAfterRomChange() throws Exception {
        File jar = makeServicesJar("backup");
        LaunchActivity activity = launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The first launch both writes the backup and records that it did so, together with the
        // ROM fingerprint.
        assertTrue(preferences.getBoolean("first_backup_created", false));
        assertEquals(PreventPatchApplication.getRomInfo(), preferences.getString("rom_info", null));
        File zipFile = new File(PatchFlow.getBackupZipPath(activity));
        ZipFile zip = new ZipFile(zipFile);
        // The zip must hold the jar byte for byte at the path that its update-binary unpacks.
        assertArrayEquals(Files.readAllBytes(jar.toPath()),
                zip.getInputStream(zip.getEntry("system/framework/services.jar")).readAllBytes());
        // ZipFile reads entry sizes from the central directory, so getSize is known here.
        assertTrue(zip.getEntry("META-INF/com/google/android/update-binary").getSize() > 0);

        // Deleting the zip and storing a different rom_info imitates a ROM update. The next launch
        // must notice the mismatch and back up again, even though first_backup_created is already
        // true.
        zipFile.delete();
        preferences.edit().putString("rom_info", "an older ROM").apply();
        launch();
        assertTrue(zipFile.exists());
        assertEquals(PreventPatchApplication.getRomInfo(), preferences.getString("rom_info", null));
    }

    @Test
    public void backupFailureShowsErrorAndRestoreFindsNoBackup() throws Exception {
        // The jar is written and then deleted, so the framework directory exists but services.jar
        // does not, and packing the backup fails.
        makeServicesJar("none").delete();
        LaunchActivity activity = launch();
        // The failure is shown in a dialog whose message view holds err_create_first_backup.
        assertEquals(activity.getString(R.string.err_create_first_backup),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Cleared so that the check below sees only commands caused by the restore click.
        Shell.SU.commands.clear();
        shadowOf(activity).clickMenuItem(R.id.action_restore);
        assertEquals(activity.getString(R.string.err_no_backup), ShadowToast.getTextOfLatestToast());
        // With no backup zip, restore shows a toast and sends no root command.
        assertTrue(Shell.SU.commands.isEmpty());
    }

    @Test
    public void companionButtonOpensTheAppOrElseItsMarketPage() throws Exception {
        makeServicesJar("companion");
        LaunchActivity activity = launch();
        // Without the companion installed, the button opens the companion's market page.
        activity.findViewById(R.id.button_install_prevent).performClick();
        assertEquals("market://details?id=" + PREVENT, shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering a launcher activity for the package in the shadow package manager makes the
        // companion count as installed and gives it a launch target.
        ComponentName main = new ComponentName(PREVENT, PREVENT + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        // Relaunched so that the screen reads the new package state.
        activity = launch();
        assertEquals("阻止运行已安装", text(activity, R.id.text_prevent_install_status));
        assertEquals("打开", text(activity, R.id.button_install_prevent));
        activity.findViewById(R.id.button_install_prevent).performClick();
        // Once the companion is installed, the button starts the companion's launcher activity
        // directly.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void menuRebootsRestoresAndOpensAbout() throws Exception {
        makeServicesJar("menu");
        LaunchActivity activity = launch();
        Shell.SU.commands.clear();
        // Reboot sends a plain reboot. Restore flashes the backup zip through recovery with
        // SystemPatcher's three commands. The list pins both the order and the text of all four
        // commands.
        shadowOf(activity).clickMenuItem(R.id.action_reboot);
        shadowOf(activity).clickMenuItem(R.id.action_restore);
        assertEquals(Arrays.asList("reboot", "mkdir -p /cache/recovery", "echo '--update_package="
                + PatchFlow.getBackupZipPath(activity) + "' > /cache/recovery/command", "reboot recovery"),
                Shell.SU.commands);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutLinksAndDonateOpenTheirPagesAndHomeGoesBack() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The developer button and the donate button each start a VIEW intent whose data is a page
        // URL. The donate URL must equal DONATE_URL in PreventPatchApplication.
        activity.findViewById(R.id.button_about_developer_5).performClick();
        assertEquals("http://profiles.example/u/developer5", shadow.getNextStartedActivity().getDataString());
        activity.findViewById(R.id.button_about_donate).performClick();
        assertEquals("http://donate.example/preventpatch", shadow.getNextStartedActivity().getDataString());
        // The home item finishes the activity instead of starting another one.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
