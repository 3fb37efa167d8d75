/*
 * Edits the signed-in user's photo and names and sends them through UpdateProfileTask. Tapping the
 * photo or its label opens the cropper, and onActivityResult keeps the cropped file in avatarFile
 * and previews it. submit checks both names and requires some photo, either a newly picked one or
 * an existing avatar. The task's result is saved to ContactStore, then resetOwnContact runs and
 * avatarFile is cleared, so showProfile redraws from the stored user.
 */
package com.elnetec.presentation.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.elnetec.utils.FileUtils;
import com.elnetec.utils.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The profile tab of EditProfileActivity: the signed-in user's photo (a tap picks and crops a new
 * one) and first and last name. {@link #submit()} sends the changes to the backend and stores the
 * updated user.
 */
public class ProfileFragment extends Fragment implements TaskCallback<Contact> {

    /**
     * onActivityResult compares this request code to recognise the cropper's result.
     */
    private static final int REQUEST_CROP_AVATAR = 101;

    private ImageView avatarView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    /**
     * avatarFile holds a cropped photo that has been picked but not yet sent. It is null when none
     * is pending and is cleared after a successful update.
     */
    private File avatarFile;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile_info, container, false);
        avatarView = view.findViewById(R.id.img_avatar);
        firstNameInput = view.findViewById(R.id.edt_first_name);
        lastNameInput = view.findViewById(R.id.edt_last_name);
        View.OnClickListener pickAvatar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop is fixed to a square with guidelines shown and a requested output of
                // 300 by 300 pixels.
                CropImage.ActivityBuilder options = CropImage.activity();
                options.setGuidelines(CropImageView.Guidelines.ON);
                options.setAspectRatio(1, 1);
                options.setRequestedSize(300, 300);
                options.setFixAspectRatio(true);
                // The fragment's own startActivityForResult is used so the result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(options.getIntent(getContext()), REQUEST_CROP_AVATAR);
            }
        };
        avatarView.setOnClickListener(pickAvatar);
        view.findViewById(R.id.tv_change_avatar).setOnClickListener(pickAvatar);
        showProfile();
        return view;
    }

    private void showProfile() {
        Contact me = ElneTecApplication.getOwnContact(getContext());
        // Without an own contact, the fields keep whatever they already show.
        if (me == null) {
            return;
        }
        firstNameInput.setText(me.getFirstName());
        lastNameInput.setText(me.getLastName());
        // A pending photo is left in place so its preview is not replaced by the old server
        // avatar.
        if (avatarFile == null) {
            if (!TextUtils.isEmpty(me.getAvatar())) {
                ImageLoader.with(getContext()).load(me.getAvatar()).placeholder(R.mipmap.default_avatar2)
                        .error(R.mipmap.default_avatar2).into(avatarView);
            } else {
                avatarView.setImageResource(R.mipmap.default_avatar2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop, another request code or missing data leaves the current photo
        // unchanged.
        if (requestCode == REQUEST_CROP_AVATAR && resultCode == Activity.RESULT_OK && data != null) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // If the cropper gives no result or the URI cannot be turned into a File, nothing is
            // changed.
            File file = result != null ? FileUtils.fromUri(getContext(), result.getUri()) : null;
            if (file != null) {
                avatarFile = file;
                ImageLoader.with(getContext()).invalidate(file);
                ImageLoader.with(getContext()).load(file).placeholder(R.mipmap.default_avatar2).into(avatarView);
            }
        }
    }

    /** Checks the names and sends them, with the new photo if one was picked. */
    public void submit() {
        if (firstNameInput == null) {
            return;
        }
        String firstName = firstNameInput.getText().toString().trim();
        String lastName = lastNameInput.getText().toString().trim();
        ContentActivity host = (ContentActivity) getActivity();
        // The checks run in order (first name, last name, photo) and stop at the first failure
        // with its message.
        if (TextUtils.isEmpty(firstName)) {
            host.showMessage(R.string.msg_first_name_required);
            return;
        }
        if (TextUtils.isEmpty(lastName)) {
            host.showMessage(R.string.msg_last_name_required);
            return;
        }
        Contact me = ElneTecApplication.getOwnContact(getContext());
        // A photo is required: either one was picked, or the own contact already has an avatar
        // URL. With no own contact and no picked file, the request is refused.
        if (avatarFile == null && (me == null || TextUtils.isEmpty(me.getAvatar()))) {
            host.showMessage(R.string.msg_avatar_required);
            return;
        }
        // avatarFile may be null here, and then only the names are sent.
        new UpdateProfileTask(host, this, firstName, lastName, avatarFile).execute();
    }

    @Override
    public void onTaskStarted(ApiTask task) {
        if (getActivity() != null) {
            ((ContentActivity) getActivity()).showProgress(true);
        }
    }

    @Override
    public void onTaskCompleted(ApiTask task, Contact contact) {
        ContentActivity host = (ContentActivity) getActivity();
        // Saving, resetting and clearing avatarFile come before the host check, so a detached
        // fragment will not resend the photo on a later submit.
        ContactStore.getInstance(task.getContext()).save(contact);
        ElneTecApplication.resetOwnContact();
        avatarFile = null;
        if (host != null) {
            host.showProgress(false);
            host.showMessage(R.string.msg_profile_updated);
            // Because avatarFile is now null, showProfile loads the avatar from the updated
            // contact.
            showProfile();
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
     * Sends the signed-in user's new first and last name, and the photo (base64) when one is
     * given. The result is the updated user.
     */
    static class UpdateProfileTask extends ApiTask<Void, Contact> {
        /**
         * The values are captured when the task is built, so edits made while it runs do not
         * change the request.
         */
        private final String firstName;
        private final String lastName;
        private final File avatar;

        UpdateProfileTask(Context context, TaskCallback callback, String firstName, String lastName, File avatar) {
            super(context, callback);
            this.firstName = firstName;
            this.lastName = lastName;
            this.avatar = avatar;
        }

        @Override
        protected Contact call(Void... params) throws Exception {
            JSONObject body = new JSONObject();
            body.put("first_name", firstName);
            body.put("last_name", lastName);
            // A file that no longer exists or is not a regular file is skipped, and only the names
            // are sent.
            if (avatar != null && avatar.isFile()) {
                // NO_WRAP gives one line of base64 with no line breaks inside the JSON string.
                // Every 3 bytes become 4 characters, so a 30,000-byte photo is sent as 40,000
                // characters.
                body.put("avatar_data", Base64.encodeToString(readFile(avatar), Base64.NO_WRAP));
            }
            JSONObject user = post("users/update-profile", body).getJSONObject("user");
            // the stored user keeps the session's token, as after sign-in
            user.put("token", SessionManager.getInstance(context).getToken());
            return Contact.fromJson(user);
        }

        private static byte[] readFile(File file) throws IOException {
            // try-with-resources closes the stream even when a read throws.
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // read returns -1 at the end of the file. Each pass writes only the n bytes
                // actually read, which can be fewer than 8192.
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
