/*
 * Lets the user edit a SearchConfig taken from the launching intent's "configs" extra: the age
 * range, the gender searched for and the visible gender. Each dialog writes straight into the
 * shared configs object and then calls refreshViews to redraw the three labels. Nothing is posted
 * until onUpdate runs an UpdateLocationTask. Its result arrives in onTaskCompleted, which hands
 * the server's SearchConfig back to the caller as the "configs" extra with RESULT_OK and closes
 * the screen. Any gender other than Male or Female is shown with the "all" label.
 */
package com.elnetec.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.models.SearchConfig;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.UpdateLocationTask;
import com.elnetec.widget.dialogs.AgeRangeDialog;

public class NearByFilterActivity extends BaseActivity implements TaskCallback {

    private TextView ageText;
    private TextView genderText;
    private TextView visibleText;
    /**
     * Read once in onCreate and changed in place by the dialogs; it must be non-null before
     * initViews runs, since refreshViews dereferences it.
     */
    private SearchConfig configs;
    /**
     * Labels in a fixed order: in both gender dialogs index 0 maps to Male, 1 to Female and 2 to
     * Other, so reordering these entries breaks that mapping. Filled in initViews.
     */
    final String[] genderOptions = new String[3];

    public void initViews() {
        setToolbarTitle(R.string.txt_filter);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ageText = (TextView) findViewById(R.id.tv_filter_by_age);
        genderText = (TextView) findViewById(R.id.tv_filter_by_gender);
        visibleText = (TextView) findViewById(R.id.tv_visible);

        genderOptions[0] = getString(R.string.txt_gender_male);
        genderOptions[1] = getString(R.string.txt_gender_female);
        genderOptions[2] = getString(R.string.txt_all);

        // Runs only after the three TextViews are looked up, because refreshViews writes to them.
        refreshViews();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        // On failure the screen stays open with the edited values, so the user can press update
        // again.
        showProgress(false);
        showError(error);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        showProgress(false);
        // The task's result replaces the local edits; NearbyActivity reads this extra when request
        // code 100 comes back.
        configs = (SearchConfig) data;
        Intent result = new Intent();
        result.putExtra("configs", configs);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_nearby_filter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            finish();
        }
    }

    public void onChangeAgeRange(View view) {
        // The dialog opens on the current bounds, and the listener stores the chosen pair; for
        // example 20 and 40 make the age label read "20 - 40".
        new AgeRangeDialog(this, configs.getMinAge(), configs.getMaxAge(), new AgeRangeDialog.OnAgeRangeSetListener() {
            @Override
            public void onAgeRangeSet(int min, int max) {
                configs.setMinAge(min);
                configs.setMaxAge(max);
                refreshViews();
            }
        }).show();
    }

    public void onChangeGenderSearch(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(genderOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        configs.setGender(SearchConfig.Gender.Male);
                        break;
                    case 1:
                        configs.setGender(SearchConfig.Gender.Female);
                        break;
                    default:
                        // Index 2, the "all" entry, and any other index are stored as
                        // Gender.Other.
                        configs.setGender(SearchConfig.Gender.Other);
                }
                dialog.dismiss();
                refreshViews();
            }
        });
        builder.create().show();
    }

    public void onChangeGenderVisible(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the same index mapping as the search dialog, but writes the visible gender instead.
        builder.setItems(genderOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        configs.setVisibleGender(SearchConfig.Gender.Male);
                        break;
                    case 1:
                        configs.setVisibleGender(SearchConfig.Gender.Female);
                        break;
                    default:
                        configs.setVisibleGender(SearchConfig.Gender.Other);
                }
                dialog.dismiss();
                refreshViews();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no null check, so a missing extra makes initViews throw inside refreshViews.
        configs = (SearchConfig) getIntent().getSerializableExtra("configs");
        initViews();
    }

    public void onUpdate(View view) {
        // Sends the current edits together with the coordinates already held in configs; this
        // screen never reads a new location itself.
        UpdateLocationTask task = new UpdateLocationTask(this, this,
                configs.getLatitude(),
                configs.getLongitude(),
                configs.getMinAge(),
                configs.getMaxAge(),
                configs.getVisibleGender(),
                configs.getGender());
        task.execute();
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        ageText.setText(configs.getMinAge() + " - " + configs.getMaxAge());

        // Male and Female get their own labels; every other value, Other included, falls through
        // to the "all" label.
        if (configs.getGender().equals(SearchConfig.Gender.Male)) {
            genderText.setText(R.string.txt_gender_male);
        } else if (configs.getGender().equals(SearchConfig.Gender.Female)) {
            genderText.setText(R.string.txt_gender_female);
        } else {
            genderText.setText(R.string.txt_all);
        }

        if (configs.getVisibleGender().equals(SearchConfig.Gender.Male)) {
            visibleText.setText(R.string.txt_gender_male);
        } else if (configs.getVisibleGender().equals(SearchConfig.Gender.Female)) {
            visibleText.setText(R.string.txt_gender_female);
        } else {
            visibleText.setText(R.string.txt_all);
        }
    }
}
