/*
 * Collects a new user's first and last name, password, language, an accent when the language has
 * one, and a cropped avatar. It validates them and submits them through RegisterTask, and it
 * serves as the TaskCallback for every task it starts. On creation, if the application's language
 * list is empty, it runs ContactLoaderTask and then LanguageLoaderTask one after the other,
 * filling the static contact, language and language-name collections on ElneTecApplication. The
 * language comes back from ChooseLanguageActivity under request 104 and the avatar from the
 * cropper under request 101. After registration succeeds, it stores the contact and session,
 * starts a background LoginTask, switches the app locale and opens MainActivity2 in a new task.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.list.adapter.AccentAdapter;
import com.elnetec.model.Contact;
import com.elnetec.model.Language;
import com.elnetec.models.LanguageInfo;
import com.elnetec.quickblox.service.CallService;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.task.ContactLoaderTask;
import com.elnetec.task.LanguageLoaderTask;
import com.elnetec.task.LoginTask;
import com.elnetec.task.RegisterTask;
import com.elnetec.ui.view.widget.AvatarTransformation;
import com.elnetec.utils.FileUtils;
import com.elnetec.utils.ImageLoader;
import com.squareup.picasso.RequestCreator;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements TaskCallback {
    /**
     * Read from the launching intent, or from saved state after the activity is recreated, and
     * sent with the registration; onSaveInstanceState keeps both.
     */
    private String phoneNumber;
    private String accessKey;

    private EditText lastNameEdit;
    private EditText firstNameEdit;
    private EditText languageEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    private ImageView avatarView;
    private Spinner accentSpinner;

    /**
     * Set only by a successful crop result; validateForm rejects the form while it is null.
     */
    private File avatarFile;

    /**
     * Null until a language is picked in ChooseLanguageActivity; onActivityResult replaces it on
     * every pick.
     */
    private Language selectedLanguage;
    private View accentLayout;

    /**
     * Checks the fields in a fixed order and shows only the first failing message. All fields are
     * trimmed first, so "  abcdef  " counts as 6 characters and passes the 6-to-20 length rule,
     * while "abc" (3) or a 21-character password fails it. An accent is required only when the
     * selected language lists accents. 0 marks "no error", because Android resource ids are never
     * 0.
     */
    private boolean validateForm() {
        String firstName = firstNameEdit.getText().toString().trim();
        String lastName = lastNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String confirmedPassword = confirmPasswordEdit.getText().toString().trim();
        LanguageInfo accent = (LanguageInfo) accentSpinner.getSelectedItem();

        int message = 0;
        if (firstName.length() == 0) {
            message = R.string.msg_first_name_required;
        } else if (lastName.length() == 0) {
            message = R.string.msg_last_name_required;
        } else if (password.length() == 0) {
            message = R.string.msg_password_required;
        } else if (password.length() < 6 || password.length() > 20) {
            message = R.string.msg_password_length;
        } else if (confirmedPassword.length() == 0) {
            message = R.string.msg_confirm_password_required;
        } else if (!confirmedPassword.equals(password)) {
            message = R.string.msg_confirm_password_does_not_match;
        } else if (selectedLanguage == null) {
            message = R.string.msg_language_required;
        } else if (selectedLanguage.getAccents().size() > 0 && (accent == null || accent.getAccent() == null)) {
            message = R.string.msg_accent_required;
        } else if (avatarFile == null) {
            message = R.string.msg_avatar_required;
        }

        if (message != 0) {
            showMessage(message);
            return false;
        }
        return true;
    }

    private void loadAccents(List<Language> languages) {
        List<Language> nativeLanguages = new ArrayList<>();
        Language temp = new Language(getString(R.string.txt_your_language));
        nativeLanguages.add(temp);
        nativeLanguages.addAll(languages);
    }

    public void initViews() {
        setToolbarTitle(R.string.title_register);
        // The back button ends registration with RESULT_CANCELED and submits nothing.
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        setRightButton(R.string.action_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String firstName = firstNameEdit.getText().toString().trim();
                String lastName = lastNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // The values are read before validation, but they are sent only when validateForm
                // returns true, which also guarantees that selectedLanguage is not null here.
                if (validateForm()) {

                    LanguageInfo mLan;
                    // A language with no accents sends an empty accent string, even if the spinner
                    // still holds an adapter from an earlier language.
                    if(selectedLanguage.getAccents().size() == 0){
                        mLan = null;
                    }else mLan = (LanguageInfo) accentSpinner.getSelectedItem();

                    // The arguments are positional varargs: avatar, phone, first name, last name,
                    // password, language code, accent or "", access key and device token. Their
                    // order therefore matters to RegisterTask.
                    new RegisterTask(RegisterActivity.this, RegisterActivity.this).execute(avatarFile,
                            phoneNumber,
                            firstName,
                            lastName,
                            password,
                            selectedLanguage.getCode(),
                            mLan == null ? "" : mLan.getAccent(),
                            accessKey,
                            SessionManager.getInstance(RegisterActivity.this).getDeviceToken());
                }
            }
        });

        avatarView = findViewById(R.id.img_avatar);
        accentSpinner = findViewById(R.id.spn_accent);
        accentLayout = findViewById(R.id.layout_spn_accent);
        firstNameEdit = findViewById(R.id.edt_first_name);
        lastNameEdit = findViewById(R.id.edt_last_name);
        languageEdit = findViewById(R.id.edt_language);
        passwordEdit = findViewById(R.id.edt_password);
        confirmPasswordEdit = findViewById(R.id.edt_confirm_password);
        TextView tvTermCondition = findViewById(R.id.tvTermCondition);
        // Adds the underline flag while keeping the flags the view already has.
        tvTermCondition.setPaintFlags(tvTermCondition.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        //Hide spiner accent
        accentLayout.setVisibility(View.GONE);

        if (selectedLanguage != null)
            languageEdit.setText(selectedLanguage.toString());
        // Opens the language chooser with the current pick preselected. The answer arrives in
        // onActivityResult under request 104.
        languageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, ChooseLanguageActivity.class);
                if (selectedLanguage != null) {
                    intent.putExtra("selected_item", selectedLanguage);
                }
                startActivityForResult(intent, 104);
            }
        });

        loadLanguages();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        // Only registration shows the progress indicator; the LanguageLoaderTask branch of
        // onTaskCompleted hides it again.
        if (task instanceof RegisterTask) {
            showProgress(true);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception error) {
        // A failed ContactLoaderTask shows the error but stops the chain, so LanguageLoaderTask
        // never runs. A LanguageLoaderTask failure matches neither branch and shows nothing.
        if (task instanceof ContactLoaderTask) {
            showError(error);
        } else if (task instanceof RegisterTask) {
            showProgress(false);
            showError(error);
        }
    }

    private void saveSession(Contact result){
        // Copies the identifiers and token from the registered contact into SessionManager. The
        // LanguageLoaderTask started from onTaskCompleted reads this token when it is needed.
        SessionManager.getInstance(this).setUserId(result.getUserId());
        SessionManager.getInstance(this).setUserName(result.getUserId());
        SessionManager.getInstance(this).setContactId(result.getContactId());
        SessionManager.getInstance(this).setToken(result.getToken());
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object received) {
        // The contact loader returns a Pair: first holds the phone contacts, second the languages.
        // Both replace the static collections before the name lookup starts with the session
        // token.
        if (task instanceof ContactLoaderTask) {
            Pair result = (Pair) received;
            ElneTecApplication.phoneContacts.clear();
            ElneTecApplication.phoneContacts.addAll((Collection) result.first);
            ElneTecApplication.languages.clear();
            ElneTecApplication.languages.addAll((Collection) result.second);
            LanguageLoaderTask languageLoaderTask = new LanguageLoaderTask(this, this);
            languageLoaderTask.execute(SessionManager.getInstance(this).getToken());
        } else if (task instanceof LanguageLoaderTask) {
            Map result = (Map) received;
            // putAll merges the names into languageNames: existing keys are overwritten and other
            // entries are kept.
            ElneTecApplication.languageNames.putAll(result);
            showProgress(false);
            loadAccents(ElneTecApplication.languages);
        } else if (task instanceof RegisterTask) {

            showProgress(false);
            Contact result = (Contact) received;
            ContactStore.getInstance(this).save(result);
            saveSession(result);

            // Logs in again with the application context and the same trimmed password. The
            // callback only updates contactId, and navigation below does not wait for it, since
            // this activity finishes at once.
            new LoginTask(ElneTecApplication.getInstance(), new TaskCallback<Contact>() {
                @Override
                public void onTaskStarted(ApiTask task) {

                }

                @Override
                public void onTaskCompleted(ApiTask task, Contact received) {
                    SessionManager.getInstance(ElneTecApplication.getInstance()).setContactId(received.getContactId());
                }

                @Override
                public void onTaskFailed(ApiTask task, Exception e) {
                }
            }).execute(this.phoneNumber, passwordEdit.getText().toString().trim(), SessionManager.getInstance(this).getDeviceToken());


            String language = result.getLanguage();
            SessionManager.getInstance(this).setLanguage(language);
            Locale locale;
            // The zh-CN and zh-TW prefixes map to the Chinese locale constants; any other value is
            // used as a plain language code, so "fr" becomes new Locale("fr").
            if (language.startsWith("zh-CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (language.startsWith("zh-TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(language);
            }
            // Sets the default locale and the application resources before MainActivity2 starts,
            // so that screen inflates in the new language.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            RegisterActivity.this.getApplicationContext().getResources().updateConfiguration(config, null);
            SessionManager.getInstance(this).setPhoneNumber(phoneNumber);
            SessionManager.getInstance(this).setLoggedIn(true);
            SessionManager.getInstance(this).setPassword(this.passwordEdit.getText().toString().trim());
            Intent intent = new Intent(this, MainActivity2.class);
            intent.putExtra("from_register", true);
            // NEW_TASK together with CLEAR_TASK clears the back stack, so Back from the main
            // screen cannot return to registration.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            setResult(RESULT_OK);
            // The call service starts only if the session has calls enabled.
            if (SessionManager.getInstance(this).isCallEnabled()) {
                CallService.start(getApplicationContext());
            }
            finish();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both requests, so the earlier avatar and language stay
        // in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                avatarFile = FileUtils.fromUri(this, result.getUri());
                // The cache is cleared before loading, so a new crop saved at the same path is not
                // shown from a stale cached image.
                ImageLoader.with(this).invalidate(avatarFile);
                // If the URI cannot be turned into a file, the view is left as it was and
                // validateForm keeps asking for an avatar.
                if (avatarFile != null) {
                    RequestCreator request = ImageLoader.with(this).load(avatarFile);
                    request.placeholder(R.mipmap.default_avatar2);
                    request.transform(new AvatarTransformation(this, avatarFile.getName()));
                    request.into(avatarView);
                }

            } else if (requestCode == 104) {
                Language language = (Language) data.getSerializableExtra("selected_item");
                selectedLanguage = language;
                languageEdit.setText(selectedLanguage.toString());
                List<LanguageInfo> accents = new ArrayList<>();
                // A language without accents hides the spinner area, which matches validateForm
                // skipping the accent check. Otherwise a new AccentAdapter is installed and the
                // area is shown.
                if (language.getAccents().size() == 0) {
                    accentLayout.setVisibility(View.GONE);
                } else {
                    accents.addAll(language.getAccents());
                    AccentAdapter<LanguageInfo> accentAdapter = new AccentAdapter<LanguageInfo>(this, accentSpinner, accents, false) {};
                    accentSpinner.setAdapter(accentAdapter);
                    if (accents.size() > 0) {
                        accentLayout.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    public void onChangeAvatar(View view) {
        // Requests a square crop fixed at 1:1 with guidelines and a size of 300x300; the result
        // returns under request 101.
        CropImage.ActivityBuilder options = CropImage.activity();
        options.setGuidelines(CropImageView.Guidelines.ON);
        options.setAspectRatio(1, 1);
        options.setRequestedSize(300, 300);
        options.setFixAspectRatio(true);
        startActivityForResult(options.getIntent(this), 101);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so values kept through a recreation are the
        // ones used.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("phone_number");
            accessKey = savedInstanceState.getString("access_key");
        } else {
            phoneNumber = getIntent().getStringExtra("phone_number");
            accessKey = getIntent().getStringExtra("access_key");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("phone_number", phoneNumber);
        outState.putString("access_key", accessKey);
        super.onSaveInstanceState(outState);
    }

    public void onViewTermCondition(View view) {
        // Adds the session's language as the lang query parameter so the terms page opens in that
        // language.
        String lang = SessionManager.getInstance(this).getLanguage();
        String url = "https://app.example/terms-and-conditions" + "?lang=" + lang;
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("title", getString(R.string.txt_term_condition));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void loadLanguages() {
        // Runs the two-step contact and language load only when the shared list is empty;
        // otherwise the cached languages are used.
        if (ElneTecApplication.languages.size() == 0) {
            new ContactLoaderTask(this, this).execute();
        } else {
            loadAccents(ElneTecApplication.languages);
        }
    }
}
