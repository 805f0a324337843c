/*
 * Test-side entry point and helpers shared by the UI tests. show writes a services.jar, launches
 * LaunchActivity and prints its title and four status views, marking any that are hidden. launch
 * and waitFor let tests drive activities whose work finishes on background threads, by running the
 * main looper until a condition holds or about ten seconds pass. makeServicesJar writes the jar
 * that the app reads through ANDROID_ROOT.
 */
package tk.zalrofen.preventpatch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tk.zalrofen.preventpatch.ui.LaunchActivity;

// The start: runs the app in its host, Robolectric, and prints what the launch screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // runClasses runs every @Test here under the runner named by @RunWith; the exit code tells
        // whether all of them passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Must come before launch, because the launch backs up this jar.
        makeServicesJar("classes of this ROM");
        LaunchActivity activity = launch();
        System.out.println(activity.getTitle());
        for (int id : new int[]{R.id.text_prevent_install_status, R.id.button_install_prevent,
                R.id.text_patch_status, R.id.button_patch}) {
            View view = activity.findViewById(id);
            // The cast assumes that all four ids are TextViews, which covers the buttons, since
            // Button extends TextView.
            System.out.println("  " + ((TextView) view).getText() + (view.isShown() ? "" : " (hidden)"));
        }
    }

    // Starts the launch screen and waits until the patch status shows and no progress dialog does
    public static LaunchActivity launch() throws Exception {
        // setup drives the activity through create, start, resume and visible before the wait.
        final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Ready once the patch status is non-empty and no ProgressDialog is showing. An
                // error dialog left open still counts as ready, which the backup failure test
                // relies on.
                return ((TextView) activity.findViewById(R.id.text_patch_status)).length() > 0
                        && !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
        return activity;
    }

    // The device's services.jar, under ANDROID_ROOT, with a classes.dex holding that text
    public static File makeServicesJar(String dex) throws Exception {
        // ANDROID_ROOT must be set for the test JVM so that this path matches the one the app
        // reads through Environment.getRootDirectory.
        File jar = new File(System.getenv("ANDROID_ROOT"), "framework/services.jar");
        jar.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        // The entry is not a real dex. Only its bytes matter, because they decide the MD5 that
        // keys the server entries, so different texts give different keys.
        zip.write(dex.getBytes("UTF-8"));
        zip.close();
        return jar;
    }

    // Lets the main looper run what background threads hand it until done, for 10 s at most
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about 10 s plus the time spent idling the
        // looper.
        for (int i = 0; i < 500 && !done.call(); i++) {
            // Runs what is queued on the main looper, such as results that background threads
            // posted to the UI.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that becomes true in the last round
        // still passes.
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }
}
