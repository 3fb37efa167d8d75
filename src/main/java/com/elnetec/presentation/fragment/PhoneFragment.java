/*
 * Shows the signed-in user's phone number from SessionManager and sends a new number through
 * ChangePhoneTask. submit rejects an empty number, a number in the wrong form, or the number
 * already stored, with a message on the host ContentActivity for each. On success, onTaskCompleted
 * updates the session number and saves the returned Contact in ContactStore even if the fragment
 * is detached. Only the on-screen refresh needs a host.
 */
package com.elnetec.presentation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elnetec.ElneTecApplication;
import com.elnetec.R;
import com.elnetec.callback.TaskCallback;
import com.elnetec.db.dao.ContactStore;
import com.elnetec.model.Contact;
import com.elnetec.session.SessionManager;
import com.elnetec.tasks.ApiTask;
import com.elnetec.ui.activities.ContentActivity;

import org.json.JSONObject;

/**
 * The phone tab of EditProfileActivity: shows the signed-in user's number and changes it to a new
 * one, in international form (+, country code, number). {@link #submit()} checks and sends it; on success the session and
 * the stored user keep the new number.
 */
public class PhoneFragment extends Fragment implements TaskCallback<Contact> {

    private TextView currentPhoneView;
    private EditText phoneInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);
        currentPhoneView = view.findViewById(R.id.tv_current_phone);
        phoneInput = view.findViewById(R.id.edt_phone);
        showPhone();
        return view;
    }

    /**
     * A missing number is shown as an empty string inside txt_current_phone rather than as "null".
     */
    private void showPhone() {
        String phone = SessionManager.getInstance(getContext()).getPhoneNumber();
        currentPhoneView.setText(getString(R.string.txt_current_phone, phone != null ? phone : ""));
    }

    /** Checks the new number and sends it. */
    public void submit() {
        // If submit is called before onCreateView, it does nothing.
        if (phoneInput == null) {
            return;
        }
        ContentActivity host = (ContentActivity) getActivity();
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            host.showMessage(R.string.msg_phone_required);
        } else if (!phone.matches("\\+[0-9]{7,15}")) {
            host.showMessage(R.string.msg_invalid_phone);
        } else if (phone.equals(SessionManager.getInstance(host).getPhoneNumber())) {
            host.showMessage(R.string.msg_same_phone);
        } else {
            new ChangePhoneTask(host, this).execute(phone);
        }
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (getActivity() != null) {
            ((ContentActivity) getActivity()).showProgress(true);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Contact contact) {
        // The session, the stored contact and resetOwnContact are all handled before the host
        // check, so they happen even when the view is gone.
        SessionManager.getInstance(task.getContext()).setPhoneNumber(contact.getPhone());
        ContactStore.getInstance(task.getContext()).save(contact);
        ElneTecApplication.resetOwnContact();
        ContentActivity host = (ContentActivity) getActivity();
        if (host != null) {
            host.showProgress(false);
            phoneInput.setText("");
            // showPhone reads the session again, which now holds the new number.
            showPhone();
            host.showMessage(R.string.msg_phone_changed);
        }
    }

    @Override
    public void onTaskFailed(ApiTask task, Exception exception) {
        if (getActivity() != null) {
            ((ContentActivity) getActivity()).showProgress(false);
            ((ContentActivity) getActivity()).showError(exception);
        }
    }

    /**
     * Parameter: the new number. A number that has another account fails with ApiException 217.
     * The result is the updated user.
     */
    static class ChangePhoneTask extends ApiTask<String, Contact> {

        ChangePhoneTask(Context context, TaskCallback callback) {
            super(context, callback);
        }

        @Override
        protected Contact call(String... params) throws Exception {
            JSONObject body = new JSONObject();
            body.put("phone", params[0]);
            // The response must hold a "user" object; org.json's getJSONObject throws when it is
            // missing, and the task then fails.
            JSONObject user = post("users/change-phone", body).getJSONObject("user");
            // the stored user keeps the session's token, as after sign-in
            user.put("token", SessionManager.getInstance(context).getToken());
            return Contact.fromJson(user);
        }
    }
}
