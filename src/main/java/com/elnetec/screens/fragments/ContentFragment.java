/*
 * Runs the instant-translate page. It holds the source and target languages, passes them to the
 * InstantTranslationRecordLayout and receives that layout's callbacks as its RecordCallback. After
 * recreation the pair comes from the saved state; otherwise the source comes from the session
 * language when AppConstants knows its code, and the target starts unset. Choosing languages goes
 * through SwitchLanguageActivity with both current values, and onActivityResult stores the
 * returned pair and hands it back to the layout. Each recognised phrase is appended to the list,
 * labelled with its language.
 */
package com.elnetec.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elnetec.R;
import com.elnetec.models.LanguageInfo;
import com.elnetec.session.SessionManager;
import com.elnetec.ui.activities.SwitchLanguageActivity;
import com.elnetec.ui.view.InstantTranslationRecordLayout;
import com.elnetec.utils.AppConstants;

import java.util.ArrayList;

/**
 * The instant-translate page: the list of recognised phrases, each with its language, above the
 * record-and-translate panel (InstantTranslationRecordLayout). The language pair starts as the
 * user's language and none; the language button, or a press on a record button while a language
 * is missing, opens SwitchLanguageActivity to choose the pair.
 */
public class ContentFragment extends BaseTabFragment implements InstantTranslationRecordLayout.RecordCallback {

    /**
     * Distinct request codes keep the language result apart from the permission request.
     */
    private static final int REQUEST_LANGUAGES = 120;
    private static final int REQUEST_RECORD_AUDIO = 121;

    private InstantTranslationRecordLayout recordLayout;
    private ArrayAdapter<String> phrases;
    private LanguageInfo sourceLanguage;
    private LanguageInfo targetLanguage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        // After recreation the saved pair wins over the session language, so a chosen pair
        // survives rotation.
        if (savedInstanceState != null) {
            sourceLanguage = (LanguageInfo) savedInstanceState.getSerializable("src_lang");
            targetLanguage = (LanguageInfo) savedInstanceState.getSerializable("tar_lang");
        } else {
            String code = SessionManager.getInstance(inflater.getContext()).getLanguage();
            // A code missing from languageCodes leaves the source null, so the layout starts
            // without a source language.
            if (code != null && AppConstants.languageCodes.containsKey(code)) {
                sourceLanguage = new LanguageInfo(code, AppConstants.languageCodes.get(code));
            }
        }
        // A mutable ArrayList is passed so that add can grow the list; the phrases live only as
        // long as this view.
        phrases = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.list_phrases)).setAdapter(phrases);
        recordLayout = view.findViewById(R.id.layout_record);
        recordLayout.setCallback(this);
        recordLayout.setLanguages(sourceLanguage, targetLanguage);
        // Asks for microphone access each time the view is built while access is not granted.
        if (ContextCompat.checkSelfPermission(inflater.getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both languages are saved even when null, so an unset language stays unset after restore.
        outState.putSerializable("src_lang", sourceLanguage);
        outState.putSerializable("tar_lang", targetLanguage);
    }

    private void chooseLanguages() {
        Intent intent = new Intent(getActivity(), SwitchLanguageActivity.class);
        intent.putExtra("src_lang", sourceLanguage);
        intent.putExtra("tar_lang", targetLanguage);
        startActivityForResult(intent, REQUEST_LANGUAGES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or missing data keeps the current pair.
        if (requestCode == REQUEST_LANGUAGES && resultCode == Activity.RESULT_OK && data != null) {
            sourceLanguage = (LanguageInfo) data.getSerializableExtra("src_lang");
            targetLanguage = (LanguageInfo) data.getSerializableExtra("tar_lang");
            recordLayout.setLanguages(sourceLanguage, targetLanguage);
        }
    }

    /** A press while a language is missing: choose the pair first. */
    @Override
    public boolean onRecordStart() {
        chooseLanguages();
        // Always answers false after opening the chooser.
        return false;
    }

    @Override
    public void onRecognized(String result, boolean isTarget) {
        // isTarget picks the language that labels the phrase: a target phrase "hola" with a target
        // named Spanish shows "Spanish: hola", and with no language set the bare text shows.
        LanguageInfo language = isTarget ? targetLanguage : sourceLanguage;
        phrases.add((language != null ? language.getName() + ": " : "") + result);
    }

    @Override
    public void onLanguageSwitch() {
        chooseLanguages();
    }

    @Override
    public void onTranslationToggled(boolean enabled) {
    }
}
