/*
 * Finishes a password reset. The phone number and access key come from the saved state when there
 * is one, otherwise from the intent, and are saved again so they survive recreation. The Done
 * button validates the two fields and only then starts ResetPasswordTask, with this activity as
 * its callback. The start, success and failure callbacks turn the progress overlay on and off.
 */
package com.elnetec.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.tasks.ResetPasswordTask;

/**
 * Sets a new password after a forgotten-password SMS check. In: "phone_number" and "access_key"
 * (from AccessKeyTask). The new password (6 to 20 characters, typed twice) is sent with the
 * access key; on success it is kept in the session, the login screen opens to sign in with it
 * and RESULT_OK is returned, so the login screens behind close.
 */
public class ResetPasswordActivity extends BaseActivity implements TaskCallback {

    private String phoneNumber;
    private String accessKey;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved state takes precedence over the original intent extras.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source != null) {
            phoneNumber = source.getString("phone_number");
            accessKey = source.getString("access_key");
        }
        initViews();
    }

    public void initViews() {
        setToolbarTitle(R.string.title_reset_password);
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back reports RESULT_CANCELED, so the screens behind stay open.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        setRightButton(R.string.action_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        ((TextView) findViewById(R.id.tv_phone_number)).setText(phoneNumber);
        passwordEdit = findViewById(R.id.edt_password);
        confirmPasswordEdit = findViewById(R.id.edt_confirm_password);
    }

    private void submit() {
        // Both fields are trimmed, so spaces at the ends do not count. For example, "  abc123 "
        // becomes "abc123", which has length 6 and passes.
        String password = passwordEdit.getText().toString().trim();
        String confirmed = confirmPasswordEdit.getText().toString().trim();
        // The checks run in order and only the first failure is shown. The allowed length is 6 to
        // 20 inclusive, so 5 and 21 characters are rejected.
        if (password.length() == 0) {
            showMessage(R.string.msg_password_required);
        } else if (password.length() < 6 || password.length() > 20) {
            showMessage(R.string.msg_password_length);
        } else if (!confirmed.equals(password)) {
            showMessage(R.string.msg_confirm_password_does_not_match);
        } else {
            // Passed in this order: phone number, access key, new password.
            new ResetPasswordTask(this, this).execute(phoneNumber, accessKey, password);
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        showProgress(true);
    }

    @Override
    public void onTaskCompleted(ApiTask task, Object result) {
        showProgress(false);
        SessionManager.getInstance(this).setPhoneNumber(phoneNumber);
        // The field is read and trimmed again here, in the same way as in submit.
        SessionManager.getInstance(this).setPassword(passwordEdit.getText().toString().trim());
        Toast.makeText(this, R.string.msg_password_reset, Toast.LENGTH_LONG).show();
        // The login screen receives the phone number before this screen finishes with RESULT_OK.
        startActivity(new Intent(this, LoginStep2Activity.class).putExtra("phone_number", phoneNumber));
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        showProgress(false);
        showError(exception);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate reads back.
        outState.putString("phone_number", phoneNumber);
        outState.putString("access_key", accessKey);
        super.onSaveInstanceState(outState);
    }
}
