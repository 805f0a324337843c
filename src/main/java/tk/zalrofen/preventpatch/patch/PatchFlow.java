/*
 * Builds a zip that a recovery can install: it holds the device's services.jar and a shell
 * update-binary that unpacks the jar back to /system. Two Rx Observables do their work only when
 * subscribed. backupFramework writes that zip to external storage. patchFramework writes it,
 * uploads it as an AVFile, then saves a patched_list entry with status wait, keyed by the MD5 of
 * the jar's classes.dex. Both report progress text through onNext, and patchFramework also reports
 * integer upload percents. Each ends with onCompleted or onError, and patchFramework blocks the
 * subscribing thread until the upload callback fires.
 */
package tk.zalrofen.preventpatch.patch;

import android.content.Context;
import android.os.Environment;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rx.Observable;
import rx.Subscriber;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.util.DeviceInfo;
import tk.zalrofen.preventpatch.util.FileUtils;
import tk.zalrofen.preventpatch.util.LatchRunner;

public class PatchFlow {
    /**
     * The path is relative, so the update-binary's unzip -d / puts it at
     * /system/framework/services.jar.
     */
    private static final String JAR_ENTRY = "system/framework/services.jar";
    // Run by the recovery with the zip's path as its third argument
    private static final String UPDATE_BINARY = "#!/sbin/sh\n"
            + "mount /system\n"
            + "unzip -o \"$3\" " + JAR_ENTRY + " -d /\n"
            + "chmod 0644 /" + JAR_ENTRY + "\n"
            + "umount /system\n";

    /**
     * Environment.getRootDirectory() is /system unless ANDROID_ROOT names another root; the tests
     * point it at a generated jar through that variable.
     */
    private static File getServicesJar() {
        return new File(Environment.getRootDirectory(), "framework/services.jar");
    }

    // The key of this ROM's entries on the server: the MD5 of the classes.dex in services.jar
    public static String getServicesDigest() throws IOException {
        ZipFile jar = new ZipFile(getServicesJar());
        try {
            // If the jar has no classes.dex, getEntry gives null and getInputStream throws. md5
            // closes the entry stream, and the finally closes the jar even on failure.
            return FileUtils.md5(jar.getInputStream(jar.getEntry("classes.dex")));
        } finally {
            jar.close();
        }
    }

    /**
     * For a package name p and external storage /sdcard, this gives /sdcard/p/services_backup.zip.
     */
    public static String getBackupZipPath(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + context.getPackageName()
                + File.separator + "services_backup.zip";
    }

    // Writes a zip that a recovery installs to put services.jar back; returns its bytes
    private static byte[] packServicesJar(String zipPath) throws IOException {
        // The zip is built in memory so that the same bytes can be both saved to zipPath and
        // returned for upload.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(JAR_ENTRY));
        // copy closes only the FileInputStream and leaves zip open, so the next putNextEntry can
        // close this entry and start the script.
        FileUtils.copy(new FileInputStream(getServicesJar()), zip);
        zip.putNextEntry(new ZipEntry("META-INF/com/google/android/update-binary"));
        zip.write(UPDATE_BINARY.getBytes("UTF-8"));
        // close writes the central directory; taking toByteArray before it would give an
        // incomplete zip.
        zip.close();
        byte[] zipBytes = bytes.toByteArray();
        File file = new File(zipPath);
        // saveStream creates missing directories and returns null on any IOException. That null is
        // turned back into an exception here so that callers see the failure.
        if (FileUtils.saveStream(new ByteArrayInputStream(zipBytes), file.getName(), file.getParent()) == null) {
            throw new IOException("无法写入" + zipPath);
        }
        return zipBytes;
    }

    /**
     * Nothing runs until subscription, and each subscription rewrites the backup zip.
     */
    public static Observable<String> backupFramework(final Context context) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String path = getBackupZipPath(context);
                    subscriber.onNext("***备份" + getServicesJar());
                    packServicesJar(path);
                    subscriber.onNext("***备份完成：" + path);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Any failure, such as a missing services.jar, ends the stream through onError
                    // rather than being thrown to the subscriber.
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The stream mixes String messages and Integer percents, so subscribers must handle both
     * types.
     */
    public static Observable<Object> patchFramework(Context context, final String uploadZipPath) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                try {
                    subscriber.onNext("***服务器上没有此系统的补丁，打包系统框架");
                    // The zip is first written to uploadZipPath, and the uploaded file takes the
                    // last segment of that path as its name.
                    final AVFile file = new AVFile(new File(uploadZipPath).getName(), packServicesJar(uploadZipPath));
                    subscriber.onNext("***上传系统框架");
                    // This one-slot array lets the callback, which can capture only effectively
                    // final variables, hand its exception back to this thread.
                    final AVException[] error = {null};
                    // Blocks here, with no timeout, until the save callback counts the latch down.
                    LatchRunner.runAndWait(new LatchRunner.LatchCallback() {
                        @Override
                        public void run(final CountDownLatch latch) {
                            file.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    // Set before countDown, so the await in runAndWait makes this
                                    // value visible to the check below.
                                    error[0] = e;
                                    latch.countDown();
                                }
                            }, new ProgressCallback() {
                                @Override
                                public void done(Integer percentDone) {
                                    // Emitted while the subscribing thread is still blocked on the
                                    // latch.
                                    subscriber.onNext(percentDone);
                                }
                            });
                        }
                    });
                    if (error[0] != null) {
                        throw error[0];
                    }
                    // Reached only after a successful upload. The entry links the uploaded zip
                    // under framework_zip and is found again through dex_md5.
                    AVObject entry = new AVObject("patched_list");
                    // This reopens services.jar, so a failure here comes after the upload has
                    // already succeeded.
                    entry.put("dex_md5", getServicesDigest());
                    entry.put("rom_info", PreventPatchApplication.getRomInfo());
                    entry.put("device_info", DeviceInfo.getDeviceInfo());
                    entry.put("status", "wait");
                    entry.put("framework_zip", file);
                    entry.save();
                    subscriber.onNext("***上传完成，补丁正在队列制作，完成时会通知您");
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
