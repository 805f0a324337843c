/*
 * Robolectric tests of the patch screen against the in-memory AVObject store. Each test writes a
 * services.jar and may seed a patched_list entry keyed by the jar's classes.dex MD5, or a
 * push_list entry keyed by the install ID. It then starts PatchActivity and waits for a text in
 * the log. After that it checks the log, the server entries, the downloaded file and the recorded
 * root commands. The cases cover an unknown ROM upload, a ready patch that is downloaded and
 * installed, no root, a failed build, a failed download, success without a jar, and back presses
 * during a running task.
 */
package tk.zalrofen.preventpatch.ui;

import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import eu.chainfire.libsuperuser.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.R;
import tk.zalrofen.preventpatch.patch.PatchFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tk.zalrofen.preventpatch.Start.makeServicesJar;
import static tk.zalrofen.preventpatch.Start.waitFor;

@RunWith(RobolectricTestRunner.class)
public class PatchActivityTest {
    // Lets the patch screen run until its log shows that text; returns the log
    private static String log(PatchActivity activity, final String until) throws Exception {
        final TextView log = (TextView) activity.findViewById(R.id.text_patch_status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matched with contains, not equals, because the log grows by one line at a time.
                return log.getText().toString().contains(until);
            }
        });
        return log.getText().toString();
    }

    private static String patch(String until) throws Exception {
        return log(Robolectric.buildActivity(PatchActivity.class).setup().get(), until);
    }

    /**
     * Returns the first stored object of the class whose key equals value, else a new unsaved one
     * with that key set. Saving it then updates or creates the entry, so tests can seed or read
     * without making duplicates.
     */
    private static AVObject entry(String className, String key, String value) throws Exception {
        AVObject entry = new AVQuery<>(className).whereEqualTo(key, value).getFirst();
        if (entry == null) {
            entry = new AVObject(className);
            entry.put(key, value);
        }
        return entry;
    }

    /**
     * Sets the server's answer for the current ROM on the patched_list entry for this digest,
     * creating the entry if none exists. A null jar stores null.
     */
    private static void serverStatus(String status, AVFile patchedJar) throws Exception {
        AVObject entry = entry("patched_list", "dex_md5", PatchFlow.getServicesDigest());
        entry.put("status", status);
        entry.put("patched_jar", patchedJar);
        entry.save();
    }

    @Test
    public void unknownRomIsUploadedThenReportedQueued() throws Exception {
        makeServicesJar("unknown ROM");
        // The log text waited for here appears only after PatchFlow has saved the patched_list
        // entry.
        patch("上传完成");
        assertEquals("wait", entry("patched_list", "dex_md5", PatchFlow.getServicesDigest()).getString("status"));
        // A second run finds the waiting entry and reports it as queued instead of uploading
        // again, then shows the stopped message.
        assertTrue(patch("已停止").contains("补丁正在队列制作"));
        // The run also records this install in push_list under the current digest.
        assertEquals(PatchFlow.getServicesDigest(),
                entry("push_list", "install_id", PreventPatchApplication.getInstallId()).getString("dex_md5"));
    }

    @Test
    public void patchedJarIsDownloadedAndReplacesServicesJar() throws Exception {
        makeServicesJar("patched ROM");
        // A success status with a patched_jar holding "patched" makes the activity download that
        // jar.
        serverStatus("success", new AVFile("services.jar", "patched".getBytes()));
        // Seeded so that the unsubscribe step at the end has an entry to clear. The test waits for
        // that step's success message.
        entry("push_list", "install_id", PreventPatchApplication.getInstallId()).save();
        Shell.SU.commands.clear();
        patch("退订消息通知成功");
        // The download lands in files/work/services.jar, and that path is the source of the cp
        // over /system.
        File jar = new File(PreventPatchApplication.getContext().getFilesDir(), "work/services.jar");
        assertEquals("patched", new String(Files.readAllBytes(jar.toPath())));
        assertTrue(Shell.SU.commands.contains("cp " + jar + " /system/framework/services.jar"));
        // dex_md5 is null whether the entry was cleared or deleted, since entry() then returns a
        // fresh object.
        assertNull(entry("push_list", "install_id", PreventPatchApplication.getInstallId()).getString("dex_md5"));
    }

    @Test
    public void noRootFailedPatchFailedDownloadAndSuccessWithoutJarAreReported() throws Exception {
        makeServicesJar("ROM to patch");
        // rooted is static, so it is set back right after this run to keep later runs and tests
        // rooted.
        Shell.SU.rooted = false;
        String log = patch("已停止");
        Shell.SU.rooted = true;
        assertTrue(log.contains("无法获取Root权限"));
        serverStatus("failed", null);
        // A failed build is reported, and the install is not left subscribed.
        assertTrue(patch("已停止").contains("补丁制作失败"));
        assertNull(entry("push_list", "install_id", PreventPatchApplication.getInstallId()).getString("dex_md5"));
        // An AVFile with no bytes makes the download report an error.
        serverStatus("success", new AVFile("services.jar", null));
        assertTrue(patch("已停止").contains("下载文件失败"));
        serverStatus("success", null);
        // A success entry with no patched_jar is reported like a patch still in the queue.
        assertTrue(patch("已停止").contains("补丁正在队列制作"));
    }

    @Test
    public void backWaitsForTheRunningTask() throws Exception {
        makeServicesJar("back");
        // create only, so the activity is not driven through the rest of the lifecycle. A back
        // press while the task runs must not finish the activity.
        ActivityController<PatchActivity> controller = Robolectric.buildActivity(PatchActivity.class).create();
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        // Once the upload completes, the task has ended and back finishes the activity.
        log(controller.get(), "上传完成");
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
