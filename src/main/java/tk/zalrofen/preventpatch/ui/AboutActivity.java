/*
 * Shows the about screen, where one activity listens to five profile buttons and a donate button.
 * Each profile button opens its own fixed web page through a view intent, and the donate button
 * hands off to the application's shared donate routine. The action bar's up arrow just finishes
 * the activity.
 */
package tk.zalrofen.preventpatch.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import tk.zalrofen.preventpatch.PreventPatchApplication;
import tk.zalrofen.preventpatch.R;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opens the link in whichever app handles ACTION_VIEW, in a new task. When no app can handle
     * it, the ActivityNotFoundException is swallowed, so the tap does nothing instead of crashing.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart only by view id; an id not listed here falls through with no
        // action.
        switch (v.getId()) {
            case R.id.button_about_developer_1:
                openUrl("http://profiles.example/u/developer1");
                break;
            case R.id.button_about_developer_2:
                openUrl("http://profiles.example/u/developer2");
                break;
            case R.id.button_about_developer_3:
                openUrl("http://profiles.example/u/developer3");
                break;
            case R.id.button_about_developer_4:
                openUrl("http://profiles.example/u/developer4");
                break;
            case R.id.button_about_developer_5:
                openUrl("http://profiles.example/u/developer5");
                break;
            case R.id.button_about_donate:
                PreventPatchApplication.donate(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The order of registration does not matter, because every button shares this listener and
        // onClick dispatches by id.
        findViewById(R.id.button_about_developer_1).setOnClickListener(this);
        findViewById(R.id.button_about_developer_2).setOnClickListener(this);
        findViewById(R.id.button_about_developer_3).setOnClickListener(this);
        findViewById(R.id.button_about_donate).setOnClickListener(this);
        findViewById(R.id.button_about_developer_4).setOnClickListener(this);
        findViewById(R.id.button_about_developer_5).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //返回键
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
