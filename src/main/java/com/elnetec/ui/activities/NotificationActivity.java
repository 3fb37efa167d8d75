/*
 * Shows a non-cancelable dialog built from the msg_invite_none_premium text and the founder's
 * name, then finishes once it is answered. The intent must carry the INVITE_GROUP_NONE_PREMIUM
 * type and a "user" contact; otherwise the activity finishes without showing anything. Subscribe
 * either finishes directly for account type 2 or opens the premium dialog and finishes when that
 * dialog is dismissed.
 */
package com.elnetec.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.elnetec.R;
import com.elnetec.session.SessionManager;
import com.elnetec.model.Contact;
import com.elnetec.widget.dialogs.PremiumDialog;

public class NotificationActivity extends ContentActivity {

    private InviteType type;
    private Dialog dialog;

    @Override
    public int getLayoutId() {
        // Returns 0 instead of a layout id; what the user sees comes from the AlertDialog shown in
        // onCreate.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = (InviteType) getIntent().getSerializableExtra("type");
        showInviteDialog();
    }

    public enum InviteType {
        INVITE_GROUP_NONE_PREMIUM
    }

    public void showInviteDialog() {
        // A missing type or any other type ends the activity at once.
        if (type == null || type != InviteType.INVITE_GROUP_NONE_PREMIUM) {
            finish();
            return;
        }
        Contact founder = (Contact) getIntent().getSerializableExtra("user");
        if (founder == null) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Every "{0}" in the message becomes the first and last name joined by a space.
            builder.setMessage(getString(R.string.msg_invite_none_premium).replace("{0}", founder.getFirstName() + " " + founder.getLastName()));
            // Not cancelable, so only its two buttons close it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.txt_subscribe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Account type 2 already has the subscription
                    if (SessionManager.getInstance(NotificationActivity.this).getAccountType() == 2) {
                        finish();
                    } else {
                        // The null cast picks the showPremiumDialog overload that takes a
                        // PremiumDialog; the activity finishes once that dialog is dismissed.
                        showPremiumDialog((PremiumDialog) null, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                }
            });
            builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // The built dialog is kept in a field rather than only shown.
            dialog = builder.create();
            dialog.show();
        }
    }
}
