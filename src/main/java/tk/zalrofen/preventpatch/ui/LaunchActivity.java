/*
 * Drives the start screen. Each time the screen starts, it shows whether the companion package is
 * installed and requests external storage write permission. Once that request resolves, granted or
 * not, a background thread checks whether the system services jar already holds the patch class.
 * The result, kept in the patched field, colours the status row and hides or shows the patch
 * button. When the jar is unpatched, a framework backup is made the first time and again whenever
 * the stored ROM info stops matching. The options menu offers donation, a root-shell reboot, and
 * restoring the backup zip through recovery.
 */
package tk.zalrofen.preventpatch.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;

import dalvik.system.DexClassLoader;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.R;
import tk.zalrofen.preventpatch.patch.PatchFlow;
import tk.zalrofen.preventpatch.util.PackageUtils;
import tk.zalrofen.preventpatch.util.SystemPatcher;

public class LaunchActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Written on the worker thread in checkPatchStatus and read on the main thread in onCompleted
     * and createFirstBackup. observeOn delivers onCompleted after the write, so the read sees the
     * new value.
     */
    private boolean patched = false;
    private Button patchButton;
    private Button installButton;
    private TextView installStatusText;
    private ImageView installStatusImage;
    private ImageView patchStatusImage;
    private TextView patchStatusText;
    /**
     * Holds the first_backup_created flag and the rom_info string that createFirstBackup compares
     * against the current ROM.
     */
    private SharedPreferences preferences;

    /**
     * Adds NEW_TASK and swallows ActivityNotFoundException, so a missing target never crashes the
     * start screen.
     */
    private void startIntentSafely(Intent intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void initViews() {
        patchButton = (Button) findViewById(R.id.button_patch);
        installButton = (Button) findViewById(R.id.button_install_prevent);
        installStatusText = (TextView) findViewById(R.id.text_prevent_install_status);
        installStatusImage = (ImageView) findViewById(R.id.image_prevent_install_status);
        patchStatusImage = (ImageView) findViewById(R.id.image_patch_status);
        patchStatusText = (TextView) findViewById(R.id.text_patch_status);
    }

    private void bindListeners() {
        patchButton.setOnClickListener(this);
        installButton.setOnClickListener(this);
    }

    // A patched services.jar contains the PreventRunning class
    private boolean isPatched() {
        // Builds a fresh DexClassLoader over the device's services jar, using the cache directory
        // for optimized output, and asks for the class by name. loadClass throws rather than
        // returning null when the class is absent, so the catch is what yields false; it also
        // yields false when the jar cannot be read.
        try {
            DexClassLoader loader = new DexClassLoader("/system/framework/services.jar",
                    getCacheDir().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
            return loader.loadClass("com.android.server.am.PreventRunning") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void checkPatchStatus() {
        // isPatched runs on a new thread because it loads a whole dex file. onCompleted then
        // updates the views on the main thread. The non-cancelable progress dialog created in
        // onStart at subscribe time covers the wait.
        Observable.create(new Observable.OnSubscribe<Object>() {
                              @Override
                              public void call(Subscriber<? super Object> subscriber) {
                                  patched = isPatched();
                                  subscriber.onCompleted();
                              }
                          }
        ).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            private ProgressDialog dialog;

            @Override
            public void onError(Throwable e) {
                dialog.dismiss();
            }

            @Override
            public void onNext(Object s) {

            }

            @Override
            public void onStart() {
                dialog = new ProgressDialog(LaunchActivity.this);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onCompleted() {
                if (patched) {
                    patchStatusImage.setBackgroundColor(ContextCompat.getColor
                            (LaunchActivity.this, R.color.colorSuccess));
                    patchStatusText.setText(R.string.text_patched);
                    patchButton.setVisibility(View.INVISIBLE);
                } else {
                    patchStatusImage.setBackgroundColor(ContextCompat.getColor
                            (LaunchActivity.this, R.color.colorGray));
                    patchStatusText.setText(R.string.text_patch);
                    patchButton.setVisibility(View.VISIBLE);
                    // Only the unpatched branch attempts the backup, so the saved copy is of the
                    // unmodified framework.
                    createFirstBackup();
                }
                dialog.dismiss();
            }
        });
    }

    private void createFirstBackup() {
        // Backs up when no backup has been flagged yet, or when the current ROM info differs from
        // the one saved at the last successful backup, for example after a ROM update.
        if (!patched && (!preferences.getBoolean("first_backup_created", false)
                || !PreventPatchApplication.getRomInfo().equals(preferences.getString("rom_info", "")))) {
            PatchFlow.backupFramework(getApplicationContext())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        private ProgressDialog dialog;

                        @Override
                        public void onError(Throwable e) {
                            // On failure only the flag is saved and rom_info stays unchanged. The
                            // ROM comparison in the condition above therefore still decides
                            // whether later starts try again.
                            preferences.edit().putBoolean("first_backup_created", true).apply();
                            e.printStackTrace();
                            dialog.dismiss();
                            new AlertDialog.Builder(LaunchActivity.this).setMessage(R.string.err_create_first_backup).setCancelable(false).
                                    setPositiveButton(android.R.string.ok, null).show();
                        }

                        @Override
                        public void onNext(String s) {
                        }

                        @Override
                        public void onStart() {
                            dialog = new ProgressDialog(LaunchActivity.this);
                            dialog.setMessage(getString(R.string.text_create_first_backup));
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        public void onCompleted() {
                            // Saving the current ROM info next to the flag is what lets a later
                            // ROM change trigger a fresh backup.
                            preferences.edit().putBoolean("first_backup_created", true).apply();
                            preferences.edit().putString("rom_info", PreventPatchApplication.getRomInfo())
                                    .apply();
                            dialog.dismiss();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_patch:
                startIntentSafely(new Intent(this, PatchActivity.class));
                break;
            case R.id.button_install_prevent:
                // If the companion app is installed, its launcher intent is opened. Otherwise the
                // store's market link is tried, falling back to a web page when no app handles
                // market URIs.
                if (PackageUtils.isAppInstalled(this, "me.piebridge.prevent")) {
                    startActivity(getPackageManager().getLaunchIntentForPackage("me.piebridge.prevent"));
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=me.piebridge.prevent"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.coolapk.com/apk/me.piebridge.prevent")));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // Preferences must be loaded here, before onStart, because checkPatchStatus and
        // createFirstBackup both read them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_donate:
                PreventPatchApplication.donate(this);
                break;
            case R.id.action_reboot:
                // Runs reboot in a root shell. Shell.SU.run is synchronous, so the call runs on
                // the main thread.
                Shell.SU.run("reboot");
                break;
            case R.id.action_restore:
                // Restore goes ahead only when the zip exists at the path PatchFlow reports;
                // otherwise a toast says there is no backup.
                String path = PatchFlow.getBackupZipPath(getApplicationContext());
                File zip = new File(path);
                if (!zip.exists()) {
                    Toast.makeText(this, R.string.err_no_backup, Toast.LENGTH_SHORT).show();
                } else {
                    SystemPatcher.installUpdateViaRecovery(zip.getAbsolutePath());
                }
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        // The handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the installed case changes the views; otherwise the layout defaults stay. Because
        // this runs in onStart, coming back from the store after an install refreshes the status.
        if (PackageUtils.isAppInstalled(this, "me.piebridge.prevent")) {
            installButton.setText(R.string.action_open);
            installStatusText.setText(R.string.text_prevent_installed);
            installStatusImage.setImageResource(R.drawable.ic_done_white_128dp);
            installStatusImage.setBackgroundColor(ContextCompat.getColor
                    (LaunchActivity.this, R.color.colorSuccess));
        }

        // The callback ignores whether permission was granted, so the patch check runs either way.
        // Since onStart repeats it each time the screen becomes visible, the status is current
        // after returning from PatchActivity.
        new RxPermissions(this).request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                checkPatchStatus();
            }
        });
    }
}
