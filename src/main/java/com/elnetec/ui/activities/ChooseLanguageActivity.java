/*
 * Shows the application-wide language list in a searchable list, lets the user pick one, and hands
 * it back to the caller as a "selected_item" extra with RESULT_OK. onCreate builds the toolbar and
 * search field first. It then sorts the shared list in place and attaches the adapter, which both
 * the text watcher and the Done button read. The selection is restored from saved state, falling
 * back to the launching intent's extra.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.model.Language;
import com.elnetec.views.adapters.LanguageAdapter;
import com.elnetec.utils.JidUtils;

import java.util.Collections;
import java.util.Comparator;

public class ChooseLanguageActivity extends BaseActivity {

    private LanguageAdapter adapter;
    private ListView listContacts;
    private EditText searchInput;

    private View.OnClickListener doneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Done does nothing until an item is selected, so the caller never receives RESULT_OK
            // without a language.
            if (adapter == null || adapter.getSelectedItem() == null)
                return;
            Intent data = new Intent();
            data.putExtra("selected_item", adapter.getSelectedItem());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    public void initViews() {
        // A caller-supplied "title" extra overrides the default toolbar title.
        if (getIntent().hasExtra("title"))
            setTitleText(getIntent().getStringExtra("title"));
        else
            setToolbarTitle(R.string.txt_choose_language);

        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setRightButton(R.string.txt_done, doneListener);

        listContacts = findViewById(R.id.list_contacts);
        searchInput = findViewById(R.id.edt_search);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-filters with the whole current query rather than only the edited
                // span.
                adapter.getFilter().filter(searchInput.getText());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_language;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // Sort languages alphabetically by their normalized, lower-cased names
        Collections.sort(ElneTecApplication.languages, new Comparator<Language>() {
            @Override
            public int compare(Language lhs, Language rhs) {
                return JidUtils.normalizeName(lhs.toString()).toLowerCase().compareTo(JidUtils.normalizeName(rhs.toString()).toLowerCase());
            }
        });
        // The adapter wraps the same list instance that was just sorted in place, so the new order
        // is also seen by every other reader of ElneTecApplication.languages.
        adapter = new LanguageAdapter(this, ElneTecApplication.languages);
        listContacts.setAdapter(adapter);

        // Saved state wins over the intent so a selection the user changed survives recreation
        // instead of reverting to the caller's original value.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_item"))
            adapter.setSelectedItem((Language) savedInstanceState.getSerializable("selected_item"));
        else if (getIntent().hasExtra("selected_item"))
            adapter.setSelectedItem((Language) getIntent().getSerializableExtra("selected_item"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key is written only when something is selected, which is why onCreate checks
        // containsKey before reading it.
        if (adapter.getSelectedItem() != null)
            outState.putSerializable("selected_item", adapter.getSelectedItem());
        super.onSaveInstanceState(outState);
    }
}
