/*
 * Runs the patch sequence on a background thread and streams its progress as text into one status
 * view. After confirming root, it looks up the cloud record for the digest of the current services
 * jar. With no record, it starts PatchFlow.patchFramework on an upload zip and registers for a
 * push notice. With a record, it acts on the record's status: it downloads a finished jar and
 * installs it over the services jar, or registers for a push notice when the jar is not ready.
 * Each pipeline is watched by a LogSubscriber kept in a shared list, which the back button checks
 * so the screen stays open while work runs.
 */
package tk.zalrofen.preventpatch.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.ProgressCallback;

import eu.chainfire.libsuperuser.Shell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.R;
import tk.zalrofen.preventpatch.patch.PatchFlow;
import tk.zalrofen.preventpatch.util.DeviceInfo;
import tk.zalrofen.preventpatch.util.FileUtils;
import tk.zalrofen.preventpatch.util.LatchRunner;
import tk.zalrofen.preventpatch.util.SystemPatcher;

public class PatchActivity extends AppCompatActivity {
    private static final String TAG = PatchActivity.class.getName();
    /**
     * Working directory in the app's private files. onCreate prepares it, and both the downloaded
     * jar and the upload zip are written into it.
     */
    private String workDir = PreventPatchApplication.getContext().getFilesDir().getAbsolutePath() + "/work";
    private TextView statusText;
    private Observable<Object> patchObservable;
    /**
     * Every LogSubscriber started here: the outer one plus any inner patch pipeline. The list is
     * copy-on-write because an inner subscriber is added from the worker thread while the main
     * thread may be iterating in onBackPressed.
     */
    private List<LogSubscriber> subscribers = new CopyOnWriteArrayList<>();
    private NotificationManager notificationManager;//notificationManager管理器


    /**
     * Maps the record's status string to an action. "success" with a jar attached downloads and
     * installs it. "success" without a jar, or "wait", registers for a push and ends with an
     * explanatory error. "failed" ends with an error only. Any other value falls through with no
     * message.
     */
    private void handleStatus(String status, Subscriber<? super Object> subscriber, AVObject remoteStatus) {
        switch (status) {
            case "success":
                if (remoteStatus.getAVFile("patched_jar") == null) {
                    registerPush(subscriber);
                    subscriber.onError(new Throwable("补丁正在队列制作，请稍后。" +
                            "完成时会通知您"));
                } else {//下载补丁文件
                    downloadAndInstall(subscriber, remoteStatus);
                }
                break;
            case "wait":
                registerPush(subscriber);
                subscriber.onError(new Throwable("补丁正在队列制作，请稍后。" +
                        "完成时会通知您"));
                break;
            case "failed":
                subscriber.onError(new Throwable("补丁制作失败，请等待开发人员调试，" +
                        "完成时会通知您"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patch);
        // Prepares the work directory before any pipeline writes into it.
        File workPath = new File(workDir);
        if (workPath.exists()) {
            workPath.delete();
        }
        workPath.mkdir();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        statusText = (TextView) findViewById(R.id.text_patch_status);

        // The body runs once per subscription, on the new thread chosen below. Each onNext value
        // is handed to the LogSubscriber on the main thread through observeOn.
        patchObservable = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Sets the LogSubscriber active so that back is ignored while the steps below run.
                subscriber.onStart();
                try {
                    subscriber.onNext("***检查环境");
                    checkRoot();
                    subscriber.onNext("***获取系统信息");
                    subscriber.onNext("***系统及设备信息:" + DeviceInfo.getDeviceInfo());
                    subscriber.onNext("***检查系统信息");
                    AVQuery<AVObject> query = new AVQuery<>("patched_list");
                    // The record is matched by the digest of the current services jar, so a jar
                    // built for one exact services jar is offered only to devices with that same
                    // jar.
                    query.whereEqualTo("dex_md5", PatchFlow.getServicesDigest());
                    AVObject remoteStatus = query.getFirst();

                    // With no record, the local patch pipeline runs under its own LogSubscriber,
                    // so its output also appears in the status view. This outer pipeline then
                    // completes right away.
                    if (remoteStatus == null) {
                        Observable<Object> observable = PatchFlow.patchFramework(getApplicationContext(),
                                workDir + File.separator + "upload.zip");
                        LogSubscriber innerSubscriber = new LogSubscriber();
                        observable.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(innerSubscriber);
                        subscribers.add(innerSubscriber);
                        registerPush(subscriber);
                    } else {
                        String status = remoteStatus.getString("status");
                        subscriber.onNext("***Remote status:" + status);
                        handleStatus(status, subscriber, remoteStatus);
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    // The finally block always ends the outer pipeline, clearing active. The
                    // install inside downloadAndInstall has already finished by then, because that
                    // method waits on the latch.
                    subscriber.onCompleted();
                }
            }
        });
        LogSubscriber subscriber = new LogSubscriber();
        patchObservable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        subscribers.add(subscriber);
    }

    // Block leaving the screen while any task is still running
    @Override
    public void onBackPressed() {
        // Back is ignored while any subscriber, outer or inner, is still active.
        for (LogSubscriber subscriber : subscribers) {
            if (subscriber.isActive()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        //关闭所有notification
        notificationManager.cancelAll();
        super.onDestroy();
    }

    private void checkRoot() throws Exception {
        // Shell.SU.available blocks while it requests a root shell, which is why it is called only
        // from the worker thread.
        if (!Shell.SU.available()) {
            throw new Exception("无法获取Root权限");
        }
    }

    private void downloadAndInstall(final Subscriber<? super Object> subscriber, AVObject remoteStatus) {
        try {
            subscriber.onNext("***已存在补丁，正在下载");
            final AVFile avFile = remoteStatus.getAVFile("patched_jar");
            // One-element arrays let the anonymous callbacks hand values back through final
            // captures. savedPath receives the saved file, times[0] is the download start, and
            // times[1] is the time of the last progress report.
            final String[] savedPath = {null};
            final long[] times = {System.currentTimeMillis(), System.currentTimeMillis()};
            // done counts the latch down only after the file is saved, so code waiting on the
            // latch sees savedPath already filled.
            LatchRunner.runAndWait(new LatchRunner.LatchCallback() {
                @Override
                public void run(final CountDownLatch latch) {
                    avFile.getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, AVException e) {
                            // Null data, as on a failed download, leaves savedPath null, and the
                            // check below turns that into an error.
                            File localFile = data == null ? null : FileUtils.saveStream(new ByteArrayInputStream(data, 0, data.length), avFile.getName(), workDir);
                            if (localFile != null) savedPath[0] = localFile.getAbsolutePath();
                            subscriber.onNext("下载完成，用时:" + (System.currentTimeMillis() - times[0]) + " ms");
                            latch.countDown();
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer integer) {
                            long now = System.currentTimeMillis();
                            // Progress is reported at most once per 200 ms, but 100 always passes
                            // so the final percentage shows. Example with a start at 0 ms: a
                            // report at 100 ms is dropped, 250 ms passes and resets times[1], 300
                            // ms is dropped unless it is 100, and 460 ms passes.
                            if (now - times[1] > 200) {
                                subscriber.onNext(integer);
                                times[1] = now;
                            } else if (integer == 100) {
                                subscriber.onNext(integer);
                            }
                        }
                    });
                }
            });
            if (savedPath[0] == null) {
                subscriber.onError(new Exception("从远程服务器下载文件失败"));
            } else {
                subscriber.onNext("*从服务器下载：" + savedPath[0] + "完成");
                subscriber.onNext("***安装补丁");
                File file = new File(savedPath[0]);
                subscriber.onNext("*已下载的文件：" + FileUtils.getFileInfo(file));
                subscriber.onNext("*将会替换service.jar!");
                // Once the downloaded jar replaces the system one, the patch takes effect only
                // after a reboot, as the next message tells the user.
                SystemPatcher.replaceServicesJar(file.getAbsolutePath());
                subscriber.onNext("*打补丁完成，请重启系统");
            /*
                unregistration push
             */
                AVQuery<AVObject> pushQuery = new AVQuery<>("push_list");
                // Deletes this install id's push_list entry, since the device is now patched and
                // needs no notice. A missing entry is only reported, and a failed query or delete
                // ends the pipeline with an error.
                pushQuery.whereEqualTo("install_id", PreventPatchApplication.getInstallId());
                try {
                    AVObject pushObj = pushQuery.getFirst();
                    if (pushObj == null) {
                        subscriber.onNext("*不需要退订消息通知");
                    } else {
                        pushObj.delete();
                        subscriber.onNext("*退订消息通知成功");
                    }
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    /**
     * Upserts the push_list entry keyed by install id, creating it when the query finds none. It
     * stores the current ROM info and services digest, and any failure is passed to the subscriber
     * as an error.
     */
    private void registerPush(Subscriber<? super Object> subscriber) {
        try {
            AVQuery<AVObject> query = new AVQuery<>("push_list");
            query.whereEqualTo("install_id", PreventPatchApplication.getInstallId());
            AVObject pushObj = query.getFirst();
            if (pushObj == null) {
                pushObj = new AVObject("push_list");
            }
            pushObj.put("rom_info", PreventPatchApplication.getRomInfo());
            pushObj.put("dex_md5", PatchFlow.getServicesDigest());
            pushObj.put("install_id", PreventPatchApplication.getInstallId());
            pushObj.save();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    /**
     * Writes pipeline output into statusText on the main thread. active is true from onStart until
     * onCompleted or onError, which is what onBackPressed checks.
     */
    private class LogSubscriber extends Subscriber<Object> {
        private String logText = "";
        private boolean active = false;

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            statusText.append("E: " + e.toString() + "\n");
            statusText.append("已停止");
            active = false;
        }

        @Override
        public void onNext(Object s) {
            // Strings are appended, and the resulting text is saved as logText. Integers redraw
            // the view as logText plus one progress line, so successive values replace each other:
            // 40 followed by 80 leaves only the line for 80.
            if (s instanceof CharSequence) {
                statusText.append(s + "\n");
                logText = statusText.getText().toString();
            } else if (s instanceof Integer) {
                Integer percentage = (Integer) s;
                statusText.setText(logText + "进度:" + percentage + "%\n");
            }
        }

        @Override
        public void onStart() {
            active = true;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void onCompleted() {
            active = false;
        }
    }
}
