/*
 * Lets the user pick a source and a target language from a searchable list and returns both as
 * "src_lang" and "tar_lang" extras with RESULT_OK. The starting pair comes from the launching
 * intent on first creation and from saved state after recreation, and onSaveInstanceState writes
 * it back under the same keys. Two flag images act as a toggle choosing which side a list tap
 * fills, and updateFlagBorders marks the active side. The list is read from LanguageStore, and
 * when the store is empty a ContactLoaderTask runs first and loadLanguages follows in
 * onTaskCompleted.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.views.adapters.LanguageAdapter;
import com.elnetec.db.dao.LanguageStore;
import com.elnetec.models.LanguageInfo;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactLoaderTask;
import com.elnetec.ui.view.RoundedConnerImageView;
import com.elnetec.utils.AppConstants;
import com.elnetec.utils.DisplayUtils;
import com.elnetec.utils.ImageLoader;
import com.elnetec.utils.UrlUtils;

import java.util.ArrayList;

public class SwitchLanguageActivity extends BaseActivity implements TaskCallback {

    private EditText searchInput;
    private ListView languageList;

    private View clearButton;
    private RoundedConnerImageView srcFlag;
    private RoundedConnerImageView tarFlag;
    private TextView srcLangName;
    private TextView tarLangName;
    /**
     * Not saved with the instance state, so the source side is active again after recreation.
     */
    private boolean isTargetSelected;

    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception e) {
        showProgress(false);
        // Any failure of the loader shows the network error message and leaves the list without an
        // adapter.
        showMessage(R.string.msg_network_error);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        showProgress(false);
        // Runs for any completed task, reloading the list from LanguageStore once the loader has
        // filled it.
        loadLanguages();
    }

    LanguageInfo srcLanguage;
    LanguageInfo tarLanguage;
    private LanguageAdapter<LanguageInfo> adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_it_switch_language;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority after recreation, so selections made on screen survive a
        // rotation instead of being reset to the intent's values.
        if (savedInstanceState == null) {
            srcLanguage = (LanguageInfo) getIntent().getSerializableExtra("src_lang");
            tarLanguage = (LanguageInfo) getIntent().getSerializableExtra("tar_lang");
        } else {
            srcLanguage = (LanguageInfo) savedInstanceState.getSerializable("src_lang");
            tarLanguage = (LanguageInfo) savedInstanceState.getSerializable("tar_lang");
        }

        initViews();
        // Called after initViews because it needs the flag views bound there.
        updateFlagBorders();

        if (LanguageStore.get(this).getCount() == 0) {
            // The application instance is passed as context to the task, while this activity still
            // receives its callbacks.
            new ContactLoaderTask(ElneTecApplication.getInstance(), this).execute();
        } else {
            loadLanguages();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("src_lang", srcLanguage);
        outState.putSerializable("tar_lang", tarLanguage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadLanguages() {
        // Only codes present in AppConstants.languageCodes are queried, so the list shows just
        // those languages.
        String[] allLanguageCodes = new String[AppConstants.languageCodes.keySet().size()];
        AppConstants.languageCodes.keySet().toArray(allLanguageCodes);
        // The adapter is replaced on every call, so any search filter applied earlier is dropped
        // until the text changes again.
        ArrayList<LanguageInfo> items = DisplayUtils.toLanguageInfos(LanguageStore.get(this).queryLanguages(allLanguageCodes));
        adapter = new LanguageAdapter(this, items);
        languageList.setAdapter(adapter);
    }

    public void initViews() {
        setToolbarTitle(R.string.txt_choose_language);

        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        setRightButton(R.mipmap.ic_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero means no error; checks run in order: source missing, target missing, then
                // same code on both sides, and only the first failing one is shown.
                int message = 0;
                if (srcLanguage == null) {
                    message = R.string.msg_choose_src_language;
                } else if (tarLanguage == null) {
                    message = R.string.msg_choose_tar_language;
                } else if (srcLanguage.getCode().equals(tarLanguage.getCode())) {
                    message = R.string.msg_different_language;
                } else {
                    Intent data = new Intent();
                    data.putExtra("src_lang", srcLanguage);
                    data.putExtra("tar_lang", tarLanguage);
                    setResult(RESULT_OK, data);
                    finish();
                }

                if (message != 0) showMessage(message);
            }
        });

        languageList = findViewById(R.id.listview);
        srcFlag = findViewById(R.id.img_src_lang);
        srcLangName = findViewById(R.id.it_tv_src_lang);
        tarFlag = findViewById(R.id.img_tar_lang);
        tarLangName = findViewById(R.id.it_tv_tar_lang);
        searchInput = findViewById(R.id.edt_search);
        clearButton = findViewById(R.id.btn_delete);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until loadLanguages runs, so typing before then only toggles
                // the clear button.
                if (adapter != null) adapter.getFilter().filter(searchInput.getText());
                if (searchInput.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which clears the filter and hides this
                // button.
                searchInput.setText("");
            }
        });

        if (srcLanguage != null) {
            ImageLoader.with(this).load(UrlUtils.flagUrl(srcLanguage.getCode())).into(srcFlag);
            srcLangName.setText(srcLanguage.getName());
        } else {
            // A missing language shows the unknown-flag image and an empty name.
            srcFlag.setImageResource(R.mipmap.ic_unknown);
            srcLangName.setText("");
        }

        if (tarLanguage != null) {
            ImageLoader.with(this).load(UrlUtils.flagUrl(tarLanguage.getCode())).into(tarFlag);
            tarLangName.setText(tarLanguage.getName());
        } else {
            tarFlag.setImageResource(R.mipmap.ic_unknown);
            tarLangName.setText("");
        }

        srcFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting a side only moves the highlight; the chosen languages stay as they
                // are.
                isTargetSelected = false;
                updateFlagBorders();
            }
        });
        tarFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTargetSelected = true;
                updateFlagBorders();
            }
        });

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the adapter, so position refers to the filtered list when
                // a search is active.
                LanguageInfo selected = adapter.getItem(position);
                if (isTargetSelected) {
                    // Tapping the language already on the active side returns early and skips
                    // reloading its flag; choosing the same language as the other side is allowed
                    // here and only rejected by the done button.
                    if (tarLanguage != null && selected.getCode().equals(tarLanguage.getCode())) {
                        return;
                    }

                    tarLanguage = selected;
                    ImageLoader.with(SwitchLanguageActivity.this).load(UrlUtils.flagUrl(tarLanguage.getCode())).into(tarFlag);
                    tarLangName.setText(tarLanguage.getName());
                } else {
                    if (srcLanguage != null && selected.getCode().equals(srcLanguage.getCode())) {
                        return;
                    }

                    srcLanguage = selected;

                    ImageLoader.with(SwitchLanguageActivity.this).load(UrlUtils.flagUrl(srcLanguage.getCode())).into(srcFlag);
                    srcLangName.setText(srcLanguage.getName());
                }
            }
        });

        srcLangName.setSelected(true);
        tarLangName.setSelected(true);
    }

    /**
     * The active side's flag gets the primary colour border and the other a fixed light grey one.
     */
    public void updateFlagBorders() {
        if (!isTargetSelected) {
            srcFlag.setBorderColor(getResources().getColor(R.color.colorPrimary));
            tarFlag.setBorderColor(0xFFDDDDDD);
        } else {
            tarFlag.setBorderColor(getResources().getColor(R.color.colorPrimary));
            srcFlag.setBorderColor(0xFFDDDDDD);
        }
    }
}
