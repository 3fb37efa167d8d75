/*
 * Confirms the SMS one-time code for a phone number, trades it for an access key, then hands off
 * to password reset or registration. The phone number, forgot-password flag, verification id and
 * resend token come from the launching intent or, after recreation, from the saved bundle.
 * verifyOtp checks the typed code against the stored verification id through OtpSender. On success
 * an AccessKeyTask runs with this activity as its callback, and onTaskCompleted starts the next
 * screen for result. A resend goes through verificationCallbacks, whose onCodeSent swaps in the
 * new verification id that later checks use.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.tasks.AccessKeyTask;
import com.elnetec.tasks.ApiTask;
import com.elnetec.utils.OtpSender;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

public class OtpActivity extends BaseActivity implements TaskCallback {

    private String phoneNumber;
    /**
     * Replaced by onCodeSent after a resend, so verifyOtp pairs the typed code with the most
     * recently sent verification id.
     */
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * True leads to the reset-password screen once the key is issued, false to the registration
     * screen; AccessKeyTask also receives it as the text "true" or "false".
     */
    private boolean forgotPassword;

    private EditText otpEditText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_otp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved bundle takes priority over the intent because the intent still holds the first
        // verification id, while a resend may have replaced it before the activity was recreated.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString("phone_number");
            forgotPassword = savedInstanceState.getBoolean("is_forgot_password");
            verificationId = savedInstanceState.getString("verification_id");
            resendToken = savedInstanceState.getParcelable("reset_token");
        } else {
            phoneNumber = getIntent().getStringExtra("phone_number");
            forgotPassword = getIntent().getBooleanExtra("is_forgot_password", false);
            verificationId = getIntent().getStringExtra("verification_id");
            resendToken = getIntent().getParcelableExtra("reset_token");
        }
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used when starting the reset or register screen. When that
        // screen succeeds, this one also reports success and closes, passing the result back to
        // its own caller. A cancel leaves the user here to retry.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate, so a recreated activity resumes with the current
        // verification id and token instead of the intent's originals.
        outState.putString("phone_number", phoneNumber);
        outState.putBoolean("is_forgot_password", forgotPassword);
        outState.putString("verification_id", verificationId);
        outState.putParcelable("reset_token", resendToken);

        outState.putBoolean("is_forgot_password", forgotPassword);
        super.onSaveInstanceState(outState);
    }

    public void initViews() {
        setToolbarTitle(R.string.title_otp);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        setRightButton(R.mipmap.ic_next_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtp();
            }
        });

        otpEditText = findViewById(R.id.edt_otp);
        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what the Enter key reports and IME_ACTION_DONE the keyboard's done
                // action; returning true consumes the event so the field does not also handle it.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyOtp();
                    return true;
                }
                return false;
            }
        });

        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The next button is dimmed until a full six-digit code is entered
                if (otpEditText.getText().length() != 6) {
                    // Reads the whole field rather than the changed span s: five digits gives
                    // alpha 0.5, and typing the sixth restores 1.
                    nextButton.setAlpha(0.5f);
                } else {
                    nextButton.setAlpha(1f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView) findViewById(R.id.tv_phone_number)).setText(phoneNumber);

        TextView tvOtp = findViewById(R.id.tv_resend_otp);
        tvOtp.setText(Html.fromHtml("<font color=#32a1ff><u>" + getString(R.string.txt_retrieve_otp) + "</u></font>"));

        findViewById(R.id.tv_resend_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                // Progress stays visible until verificationCallbacks reports the code as sent or
                // failed; until then the old verification id remains in use.
                OtpSender.sendCode(OtpActivity.this, phoneNumber, verificationCallbacks);
            }
        });
    }

    private void verifyOtp() {
        final String code = otpEditText.getText().toString();

        // Same six-character rule as the button dimming; a shorter or longer entry shows a prompt
        // and nothing is checked.
        if (code.length() != 6) {
            showMessage(R.string.msg_otp_required);
            return;
        }

        showProgress(true);

        // The credential pairs the code with whichever verification id is stored at this moment.
        PhoneAuthCredential credential = OtpSender.getCredential(verificationId, code);
        OtpSender.verifyCredential(this, credential, new OtpSender.Callback() {

            @Override
            public void onSuccess() {
                // Progress stays on across this hand-off, because the task's own callbacks below
                // show and hide it. The typed code is sent along with the phone number and flag.
                new AccessKeyTask(OtpActivity.this, OtpActivity.this)
                        .execute(phoneNumber, code, String.valueOf(forgotPassword));
            }

            @Override
            public void onError(Exception ex) {
                showProgress(false);
                OtpActivity.this.showError(ex);
            }
        });
    }

    /**
     * Serves only resends started from this screen; the first verification id arrives as an intent
     * extra instead.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Does nothing on automatic verification, so the user still has to type the code and
        // confirm it.
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            showProgress(false);
            showErrorMessage(e.getMessage());
        }

        @Override
        public void onCodeSent(String newVerificationId, PhoneAuthProvider.ForceResendingToken newResendToken) {
            showProgress(false);
            verificationId = newVerificationId;
            resendToken = newResendToken;
        }
    };

    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception ex) {
        showProgress(false);
        showError(ex);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object data) {
        showProgress(false);
        if (task instanceof AccessKeyTask) {
            Intent intent;
            if (forgotPassword) {
                intent = new Intent(this, ResetPasswordActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("access_key", data.toString());
                intent.putExtra("is_forgot_password", true);

            } else {
                intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("access_key", data.toString());
            }
            startActivityForResult(intent, 1000);
        }
    }
}
