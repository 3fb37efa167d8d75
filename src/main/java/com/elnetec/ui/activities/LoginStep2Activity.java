/*
 * Second login step: shows the phone number passed in, takes a password and sends it with the
 * device token through LoginTask. On success, the returned contact, session fields and language
 * locale are stored, and MainActivity2 opens in a new task. The forgot-password link runs
 * ForgotPasswordTask and then an SMS code via OtpSender. Its verificationCallbacks either open
 * OtpActivity in forgot-password mode or, on instant verification, run AccessKeyTask and open
 * ResetPasswordActivity. phoneNumber and canBack must be set from the intent or saved state before
 * setupViews runs.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.Contact;
import com.elnetec.quickblox.service.CallService;
import com.elnetec.service.SyncService;
import com.elnetec.tasks.AccessKeyTask;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.ForgotPasswordTask;
import com.elnetec.task.LoginTask;
import com.elnetec.utils.OtpSender;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;

public class LoginStep2Activity extends BaseActivity implements TaskCallback {

    private EditText passwordInput;

    private TextView phoneNumberView;

    private String phoneNumber;

    /**
     * When true, a back button is shown and the change-number link hidden; when false, the link is
     * shown underlined and there is no back button.
     */
    private boolean canBack;

    /**
     * Clearing the task keeps the login screens off the back stack, and RESULT_OK informs a caller
     * waiting on request code 1000. CallService starts only when calls are enabled in the session.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        setResult(RESULT_OK);
        if (SessionManager.getInstance(this).isCallEnabled()) {
            CallService.start(getApplicationContext());
        }
        finish();
    }

    /**
     * Same flow as on the first login screen, but for password recovery: AccessKeyTask gets "true"
     * as its third argument, and OtpActivity receives is_forgot_password.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            OtpSender.verifyCredential(LoginStep2Activity.this, phoneAuthCredential, new OtpSender.Callback() {
                @Override
                public void onSuccess() {
                    new AccessKeyTask(LoginStep2Activity.this, LoginStep2Activity.this).execute(phoneNumber, "", "true");
                }

                @Override
                public void onError(Exception e) {
                    showProgress(false);
                    showErrorMessage(e.getMessage());
                }
            });
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            showProgress(false);
            showErrorMessage(e.getMessage());
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            showProgress(false);
            // A toast confirms the code went out before the code-entry screen opens.
            Toast.makeText(LoginStep2Activity.this, R.string.msg_resend_password_success, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(LoginStep2Activity.this, OtpActivity.class);
            intent.putExtra("is_forgot_password", true);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("verification_id", verificationId);
            intent.putExtra("reset_token", forceResendingToken);
            startActivityForResult(intent, 1000);
        }
    };

    /**
     * An empty password is rejected locally. Otherwise LoginTask receives the number, password and
     * device token and reports back through the TaskCallback methods below.
     */
    private void submitPassword() {
        String password = passwordInput.getText().toString();
        if (password.length() == 0) {
            showMessage(R.string.msg_password_required);
        } else {
            LoginTask loginTask = new LoginTask(this, this);
            loginTask.execute(phoneNumber, password, SessionManager.getInstance(this).getDeviceToken());
        }
    }

    public void setupViews() {
        // Fetches the Firebase instance token asynchronously and stores it as the push token; a
        // failed fetch returns early and leaves the stored value unchanged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult().getToken();
                SessionManager.getInstance(LoginStep2Activity.this).setPushToken(token);
            }
        });
        setToolbarTitle(R.string.txt_login);
        if (canBack) {
            setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            findViewById(R.id.tv_change_number).setVisibility(View.GONE);
        } else {
            TextView changeNumberView = findViewById(R.id.tv_change_number);
            // Wrapping the text in u tags makes Html.fromHtml render it underlined.
            changeNumberView.setText(Html.fromHtml("<u>" + getString(R.string.txt_change_number) + "</u>"));
            findViewById(R.id.tv_change_number).setVisibility(View.VISIBLE);
        }
        setRightButton(R.mipmap.ic_next_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        passwordInput = findViewById(R.id.edt_password);
        phoneNumberView = findViewById(R.id.tv_phone_number);
        phoneNumberView.setText(phoneNumber);

        TextView txtForgot = findViewById(R.id.tv_forgot_password);
        txtForgot.setText(Html.fromHtml("<u>" + getString(R.string.txt_forgot_password) + "</u>"));

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    return true;
                }
                return false;
            }
        });

        // The button starts dimmed, and the watcher below only changes its opacity, so it stays
        // clickable; submitPassword still rejects empty input.
        nextButton.setAlpha(0.5F);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordInput.getText().length() == 0) {
                    nextButton.setAlpha(0.5F);
                } else {
                    nextButton.setAlpha(1.0F);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Prefilling a stored password triggers the watcher, so the button brightens at once.
        passwordInput.setText(SessionManager.getInstance(this).getPassword());

        // SyncService starts only when isSyncRequired is true and no device token is stored yet.
        if (isSyncRequired() && TextUtils.isEmpty(SessionManager.getInstance(this).getDeviceToken())) {
            startService(new Intent(this, SyncService.class));
        }

        // A saved password logs in right away
        if (passwordInput.getText().length() > 0) {
            submitPassword();
        }

        findViewById(R.id.tv_change_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to a fresh LoginActivity and clears the stored number and password, so
                // the next visit to this screen does not log in automatically.
                startActivity(new Intent(LoginStep2Activity.this, LoginActivity.class));
                SessionManager.getInstance(LoginStep2Activity.this).setPhoneNumber("");
                SessionManager.getInstance(LoginStep2Activity.this).setPassword("");
                finish();
            }
        });

        findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a reset for the number with the device token; its completion sends the
                // SMS code through verificationCallbacks.
                ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask(LoginStep2Activity.this, LoginStep2Activity.this);
                forgotPasswordTask.execute(phoneNumber, SessionManager.getInstance(LoginStep2Activity.this).getDeviceToken());
            }
        });
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        // All task failures share one path: hide progress and show the error.
        showProgress(false);
        showError(exception);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        if (task instanceof LoginTask) {
            showProgress(false);
            // result is cast to Contact, so LoginTask must deliver one. The contact is stored
            // locally, and its user id, avatar and language are copied into the session.
            Contact contact = (Contact) result;
            ContactStore.getInstance(this).save(contact);
            SessionManager.getInstance(this).setUserId(contact.getUserId());
            SessionManager.getInstance(this).setUserName(contact.getUserId());
            SessionManager.getInstance(this).setUserAvatar(contact.getAvatar());
            String language = contact.getLanguage();
            SessionManager.getInstance(this).setLanguage(language);

            Locale locale;

            // Chinese codes are matched by prefix: "zh-TW" gives Locale.TRADITIONAL_CHINESE, while
            // another value such as "fr" becomes new Locale("fr"). The locale becomes the default
            // and is pushed into the application resources so later screens use it.
            if (language.startsWith("zh-CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (language.startsWith("zh-TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = new Locale(language);
            }
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getApplicationContext().getResources().updateConfiguration(config, null);

            // The number and password are saved only after a successful login; the saved password
            // is what lets setupViews submit automatically on a later visit.
            SessionManager.getInstance(this).setPhoneNumber(phoneNumber);
            SessionManager.getInstance(this).setPassword(passwordInput.getText().toString());
            SessionManager.getInstance(LoginStep2Activity.this).setToken(contact.getToken());

            navigateToMain();
        } else if (task instanceof ForgotPasswordTask) {
            OtpSender.sendCode(this, phoneNumber, verificationCallbacks);
        } else if (task instanceof AccessKeyTask) {
            // The access key from AccessKeyTask goes to ResetPasswordActivity with the
            // forgot-password flag; an OK result from it closes this screen.
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("access_key", result.toString());
            intent.putExtra("is_forgot_password", true);
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_step2;
    }

    /**
     * Hides the progress indicator on every exit, including navigateToMain, the back button and
     * the change-number link.
     */
    @Override
    public void finish() {
        showProgress(false);
        super.finish();
    }

    /**
     * An OK from any child started with 1000 is passed on to this screen's own caller before
     * closing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity restores phoneNumber and canBack from the saved bundle; a fresh
        // start reads the same keys from the intent. canBack defaults to false in both cases.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("phone_number");
            canBack = savedInstanceState.getBoolean("can_back", false);
        } else {
            phoneNumber = getIntent().getStringExtra("phone_number");
            canBack = getIntent().getBooleanExtra("can_back", false);
        }
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back, so both values survive recreation.
        outState.putString("phone_number", phoneNumber);
        outState.putBoolean("can_back", canBack);
        super.onSaveInstanceState(outState);
    }
}
