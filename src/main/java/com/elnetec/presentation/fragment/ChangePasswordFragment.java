/*
 * Lets the user enter the current password, a new one and its confirmation, and sends the change
 * through ChangePasswordTask. submit checks the fields in a fixed order and shows only the first
 * failing message on the host ContentActivity. The task's callbacks then switch the host's
 * progress indicator, store the new password in SessionManager and clear the fields. The host must
 * be a ContentActivity, because every callback and submit cast getActivity() to it.
 */
package com.elnetec.presentation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.ui.activities.ChangePasswordActivity;
import com.elnetec.ui.activities.ContentActivity;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password: the current one, the new one and its confirmation.
 * {@link #submit()} checks and sends them; on success the session keeps the new password. In
 * EditProfileActivity the toolbar's Done submits; on its own (ChangePasswordActivity) the page has
 * its own button.
 */
public class ChangePasswordFragment extends Fragment implements TaskCallback<String> {

    /**
     * These fields stay null until onCreateView runs, and submit uses that to do nothing before
     * the view exists.
     */
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        oldPasswordInput = view.findViewById(R.id.edt_old_password);
        newPasswordInput = view.findViewById(R.id.edt_new_password);
        confirmPasswordInput = view.findViewById(R.id.edt_confirm_password);
        View submitButton = view.findViewById(R.id.btn_submit);
        // The page's own button shows only when the host is ChangePasswordActivity. Any other host
        // hides it and is expected to call submit itself.
        submitButton.setVisibility(getActivity() instanceof ChangePasswordActivity ? View.VISIBLE : View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /** Checks the three fields and sends the change. */
    public void submit() {
        if (oldPasswordInput == null) {
            return;
        }
        // submit assumes the fragment is attached to a ContentActivity, since host is used without
        // a null check.
        ContentActivity host = (ContentActivity) getActivity();
        // The current password is sent exactly as typed, while the new one and its confirmation
        // are trimmed. For example, " abc123 " entered as the new password is checked and sent as
        // "abc123".
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            host.showMessage(R.string.msg_password_required);
        } else if (newPassword.length() < 6 || newPassword.length() > 20) {
            host.showMessage(R.string.msg_password_length);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            host.showMessage(R.string.msg_confirm_password_required);
        } else if (!newPassword.equals(confirmPassword)) {
            host.showMessage(R.string.msg_confirm_password_does_not_match);
        } else {
            // The parameter order (current password, then new password) must match what
            // ChangePasswordTask.call reads from params.
            new ChangePasswordTask(host, this).execute(oldPassword, newPassword);
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (getActivity() != null) {
            ((ContentActivity) getActivity()).showProgress(true);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, String newPassword) {
        // The session is updated before the host check, using the task's context, so the new
        // password is kept even if the fragment has been detached meanwhile.
        SessionManager.getInstance(task.getContext()).setPassword(newPassword);
        ContentActivity host = (ContentActivity) getActivity();
        if (host != null) {
            host.showProgress(false);
            // The fields are cleared so the passwords do not stay on screen after success.
            oldPasswordInput.setText("");
            newPasswordInput.setText("");
            confirmPasswordInput.setText("");
            host.showMessage(R.string.msg_password_changed);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        // A detached fragment ignores the failure, since there is no host to show it on.
        if (getActivity() != null) {
            ((ContentActivity) getActivity()).showProgress(false);
            ((ContentActivity) getActivity()).showError(exception);
        }
    }

    /**
     * Parameters: current password, new password. A wrong current password fails with
     * ApiException 401. The result is the new password.
     */
    static class ChangePasswordTask extends ApiTask<String, String> {

        ChangePasswordTask(Context context, TaskCallback callback) {
            super(context, callback);
        }

        @Override
        protected String call(String... params) throws Exception {
            JSONObject body = new JSONObject();
            body.put("old_password", params[0]);
            body.put("new_password", params[1]);
            post("users/change-password", body);
            // The returned value is the password that was sent, not one read from the response,
            // and onTaskCompleted stores exactly this value.
            return params[1];
        }
    }
}
