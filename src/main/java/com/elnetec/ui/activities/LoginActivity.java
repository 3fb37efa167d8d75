/*
 * Collects a country dial code and a phone number, checks the number with the server, and sends
 * the user to the next screen based on the outcome. submitPhoneNumber builds the full number and
 * starts CheckPhoneTask. On success, OtpSender sends an SMS code, and verificationCallbacks either
 * opens OtpActivity or, on instant verification, runs AccessKeyTask and opens RegisterActivity. A
 * failure with code 217 goes to LoginStep2Activity instead, and 301 offers a resend. All of these
 * paths read the fields phoneNumber and selectedCountryIndex, so submitPhoneNumber must run before
 * any callback fires.
 */
package com.elnetec.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.api.error.ApiException;
import com.elnetec.data.CountryLoader;
import com.elnetec.data.PhoneValidator;
import com.elnetec.session.SessionManager;
import com.elnetec.models.Country;
import com.elnetec.tasks.AccessKeyTask;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.CheckPhoneTask;
import com.elnetec.widgets.adapters.CountryAdapter;
import com.elnetec.utils.JidUtils;
import com.elnetec.utils.OtpSender;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements TaskCallback {

    private EditText phoneInput;

    private TextView countryView;

    private CountryAdapter countryAdapter;

    /**
     * Index into countryAdapter of the chosen country, set first by the CountryLoader listener and
     * then by the picker dialog; every dial-code lookup in this class reads it.
     */
    private int selectedCountryIndex;

    private ProgressDialog progressDialog;

    /**
     * Full number as sent to the server, the dial code and the formatted local number joined with
     * no separator; only submitPhoneNumber assigns it, and every task and verification callback
     * reads it.
     */
    private String phoneNumber;

    /**
     * Receives the SMS verification outcomes for phoneNumber; it is passed to OtpSender.sendCode
     * both from onTaskCompleted and from the 301 resend dialog.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            Log.d("Logged in", phoneAuthCredential.getProvider());

            // When the credential arrives without the user typing a code, it is verified first.
            // AccessKeyTask then runs with phoneNumber, an empty second argument and "false", and
            // its result reaches onTaskCompleted, which opens RegisterActivity.
            OtpSender.verifyCredential(LoginActivity.this, phoneAuthCredential, new OtpSender.Callback() {
                @Override
                public void onSuccess() {
                    new AccessKeyTask(LoginActivity.this, LoginActivity.this).execute(phoneNumber, "", "false");
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    showErrorMessage(e.getMessage());
                }
            });
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            showProgress(false);
            showError(e);
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            showProgress(false);
            // The selected dial code is saved so later screens can read it from SessionManager.
            // The verification id and resend token go to OtpActivity so it can check the typed
            // code and ask for another; request code 1000 makes an OK result close this screen.
            SessionManager.getInstance(LoginActivity.this).setCountryCode(countryAdapter.getItem(selectedCountryIndex).getDialCode());
            Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("verification_id", verificationId);
            intent.putExtra("reset_token", forceResendingToken);
            startActivityForResult(intent, 1000);
        }
    };

    /**
     * Checks run in order: the country index must lie within the adapter, the field must be
     * non-empty, and the number formatted for that country must pass PhoneValidator. Only then is
     * the field phoneNumber built and CheckPhoneTask started; each failed check shows its own
     * message.
     */
    private void submitPhoneNumber() {
        if (selectedCountryIndex < countryAdapter.getCount()) {
            // This local variable shadows the field: the raw text serves only the empty check,
            // while the field later receives the full dial-code-prefixed number.
            String phoneNumber = phoneInput.getText().toString();
            String formattedNumber = JidUtils.formatNumber(phoneNumber, countryAdapter.getItem(selectedCountryIndex));

            if (phoneNumber.length() == 0) {
                showMessage(R.string.msg_phone_required);
            } else {
                if (PhoneValidator.isValid(formattedNumber)) {
                    this.phoneNumber = countryAdapter.getItem(selectedCountryIndex).getDialCode() + formattedNumber;
                    // CheckPhoneTask gets the full number and the stored device token; its outcome
                    // arrives in onTaskCompleted or onTaskFailed.
                    new CheckPhoneTask(this, this).execute(this.phoneNumber, SessionManager.getInstance(this).getDeviceToken());
                } else {
                    showMessage(R.string.msg_invalid_phone);
                }
            }
        } else {
            showMessage(R.string.msg_please_choose_country);
        }
    }

    /**
     * Binds the views before calling loadData, because the loader's listener writes into
     * countryAdapter, countryView and phoneInput.
     */
    public void setupViews() {
        setToolbarTitle(R.string.title_login);
        setRightButton(R.mipmap.ic_next_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countryView stays empty until CountryLoader or the picker fills it, so the
                // button refuses to submit before a dial code is shown.
                if (TextUtils.isEmpty(countryView.getText())) {
                    showMessage(R.string.msg_please_choose_country);
                } else {
                    submitPhoneNumber();
                }
            }
        });

        phoneInput = findViewById(R.id.edt_phone);
        countryView = findViewById(R.id.tv_country);
        countryAdapter = new CountryAdapter(this);

        findViewById(R.id.frm_frame_spinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is told the current index so the dialog shows it checked. Picking an
                // entry closes the dialog, stores the new index and shows that country's dial
                // code.
                countryAdapter.setSelectedIndex(selectedCountryIndex);
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setSingleChoiceItems(countryAdapter, selectedCountryIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectedCountryIndex = which;
                        countryView.setText(countryAdapter.getItem(selectedCountryIndex).getDialCode());
                    }
                });
                builder.setTitle(R.string.txt_choose_your_country);
                builder.create().show();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count guards skip this until countries are loaded. The next button is dimmed
                // and disabled only when the field is empty and the formatted number also fails
                // validation, so any typed text re-enables it and submitPhoneNumber still does the
                // full checks.
                if (countryAdapter != null && countryAdapter.getCount() >= selectedCountryIndex) {
                    if (countryAdapter.getCount() > 0) {
                        String phoneNumber =
                                JidUtils.formatNumber(phoneInput.getText().toString(), countryAdapter.getItem(selectedCountryIndex));
                        if (phoneInput.getText().length() == 0 && !PhoneValidator.isValid(phoneNumber)) {
                            nextButton.setAlpha(0.5F);
                            nextButton.setEnabled(false);
                        } else {
                            nextButton.setAlpha(1.0F);
                            nextButton.setEnabled(true);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL arrives for the Enter key and IME_ACTION_DONE for the soft keyboard's
                // Done action; both submit, and returning true consumes the event.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhoneNumber();
                    return true;
                }
                return false;
            }
        });

        // Made non-cancelable so the back key cannot dismiss it while a request is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.msg_loading));

        loadData();
    }

    /**
     * Every task start shows the progress indicator. After a successful CheckPhoneTask it stays up
     * until verificationCallbacks reports the code sent or a failure.
     */
    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        // Only CheckPhoneTask failures carrying an ApiException are examined by code; every other
        // failure goes to the generic showError.
        showProgress(false);
        if (task instanceof CheckPhoneTask && exception instanceof ApiException) {

            ApiException apiException = (ApiException) exception;
            if (apiException.getCode() == 301) {
                // The number still waits for verification: offer to send the code again
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_waiting_to_verify);
                // Yes sends a fresh SMS code through verificationCallbacks, so the flow continues
                // exactly as after a successful check.
                builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        showProgress(true);
                        OtpSender.sendCode(LoginActivity.this, phoneNumber, verificationCallbacks);
                    }
                });
                builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            } else if (apiException.getCode() == 217) {
                // Known number: continue with the password step
                Intent intent = new Intent(this, LoginStep2Activity.class);
                // The dial code and number are saved for the next step. Because finish() follows
                // at once, this screen never receives that activity's result.
                SessionManager.getInstance(this).setCountryCode(countryAdapter.getItem(selectedCountryIndex).getDialCode());
                SessionManager.getInstance(this).setPhoneNumber(phoneNumber);
                intent.putExtra("phone_number", phoneNumber);
                startActivityForResult(intent, 1000);
                finish();
            } else {
                showError(exception);
            }
        } else {
            showError(exception);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        // The number passed the check, so SMS verification starts; the progress indicator is
        // hidden later by verificationCallbacks, not here.
        if (task instanceof CheckPhoneTask) {
            OtpSender.sendCode(this, phoneNumber, verificationCallbacks);
        } else if (task instanceof AccessKeyTask) {
            showProgress(false);
            // The string form of result is the access key handed to RegisterActivity along with
            // the number.
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("access_key", result.toString());
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child started with 1000 that returns OK closes the login screen too; a cancel leaves
        // it open for another try.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume while storage write permission is missing, but requests it only
        // when the system reports that no rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }
    }

    @Override
    public void loadData() {
        // CountryLoader receives the default country code from the session and reports the country
        // list plus an index to preselect, which must be valid in names for getItem to succeed. A
        // saved phone number is then put back into the field, formatted for that country.
        new CountryLoader(this, new CountryLoader.CountriesLoadedListener() {
            @Override
            public void onCountriesLoaded(SparseArray<ArrayList<Country>> countries, SparseArray<ArrayList<Country>> spinners, ArrayList<Country> names, int selectIndex) {
                selectedCountryIndex = selectIndex;
                countryAdapter.addAll(names);
                countryAdapter.notifyDataSetChanged();
                countryView.setText(countryAdapter.getItem(selectIndex).getDialCode());

                if (!TextUtils.isEmpty(SessionManager.getInstance(LoginActivity.this).getPhoneNumber())) {
                    phoneInput.setText(JidUtils.formatNumber(SessionManager.getInstance(LoginActivity.this).getPhoneNumber(), countryAdapter.getItem(selectIndex)));
                }
            }
        }).execute(SessionManager.getInstance(this).getDefaultCountryCode());

        // Runs right after the loader starts, without waiting for it; any login state other than 1
        // or 2 opens the subscription screen on top while countries load.
        int newVersion = SessionManager.getInstance(this).getLoginState();

        // Any login state other than 1 or 2 shows the subscription screen first
        if (newVersion != 2 && newVersion != 1) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("from_login", true);
            startActivity(intent);
        }

        // The pending-reset flag is cleared each time this screen loads; nothing here acts on it
        // otherwise.
        if (SessionManager.getInstance(this).isResetPending()) {
            SessionManager.getInstance(this).setResetPending(false);
        }
    }
}
