/*
 * Second step of rebinding: the user enters a new phone number, requests an SMS code for it, and
 * then binds the number with that code after confirming a notice dialog. checkPhone checks the
 * phone field before either request: it must be non-empty and pass Tools.isMobileNumber. Requests
 * report to one Rebind.RebindListener, which shows a progress dialog and toasts failures. On a
 * successful bind the listener saves the new number in UserData and in the "phone" preference. It
 * then refreshes the balance and finishes the host activity, which ends the rebind flow.
 */
package com.elnetec.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnetec.R;
import com.elnetec.activity.BaseActivity;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.elnetec.view.ClearEditText;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.view.GetCodeButton;

public class RebindSecondFragment extends Fragment implements View.OnClickListener{
	private ClearEditText cet_phone;
	private ClearEditText cet_code;
	private GetCodeButton gcb_get_code;
	private BaseActivity mBaseActivity;
	private View v_bind;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rebind_second, container, false);
		findViews(view);
		init();
		setListeners();
		return view;
	}
	private void findViews(View root) {
		cet_phone = (ClearEditText) root.findViewById(R.id.cet_phone);
		cet_code = (ClearEditText) root.findViewById(R.id.cet_code);
		gcb_get_code = (GetCodeButton) root.findViewById(R.id.gcb_get_code);
		v_bind = root.findViewById(R.id.v_bind);
	}
	private void init() {
		mBaseActivity =  (BaseActivity) getActivity();
	}
	private void setListeners() {
		gcb_get_code.setOnClickListener(this);
		v_bind.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.gcb_get_code:
			if(checkPhone()){
				Rebind.getNewPhoneCode(cet_phone.getText().toString(), mRebindListener);
			}
			break;
		case R.id.v_bind:
			if(checkPhone()){
				// Binding needs both a valid phone and a non-empty code; a missing code puts an
				// error on the code field and stops before the dialog.
				if(cet_code.getText().length() == 0){
					cet_code.setError(getString(R.string.rebind_error_input_code));
					break;
				}
				showBindNoticeDialog();
			}
			break;
		}
	}
	/**
	 * Returns true only for a non-empty number that Tools.isMobileNumber accepts. Otherwise it
	 * puts the matching error on the phone field, so each invalid click also shows the user why.
	 */
	private boolean checkPhone() {
		boolean valid = false;
		String phone = cet_phone.getText().toString();
		if(phone.length() == 0){
			cet_phone.setError(getString(R.string.rebind_error_input_phone));
		}
		else if(!Tools.isMobileNumber(phone)){
			cet_phone.setError(getString(R.string.rebind_error_phone));
		}
		else{
			valid = true;
		}
		return valid;
	}
	private void showBindNoticeDialog() {
		BaseDialog dl = new BaseDialog(mBaseActivity);
		dl.setTitle(R.string.comm_pro);
		dl.setMessage(R.string.rebind_dl_bind_notice);
		dl.setOtherButtons(new int[]{R.string.rebind_dl_btn_continue});
		dl.setCancelButton(R.string.rebind_dl_btn_cancel);
		dl.setListener(new BaseDialog.ActionListener() {

			@Override
			public void onClick(BaseDialog dialog, int buttonIndex) {
				// Only button index 1 sends the bind request; any other index does nothing here.
				if(buttonIndex == 1){
					// Only the code is sent; the number is the one already passed to
					// getNewPhoneCode. The code text is read when the user confirms, so edits made
					// after the code arrived are used.
					Rebind.bindNewPhone(cet_code.getText().toString(), mRebindListener);
				}
			}
		});
		dl.show();
	}

	private Rebind.RebindListener mRebindListener = new Rebind.RebindListener(){

		public void onGetNewPhoneCodeSuccess() {
			mBaseActivity.showToast(R.string.rebind_toast_code_send);
			gcb_get_code.startGetCodeTime();
			super.onGetNewPhoneCodeSuccess();
		};

		public void onBindNewPhoneSuccess() {
			// The countdown is stopped first, because finish below ends the screen.
			gcb_get_code.stopGetCodeTime();
			String phone = cet_phone.getText().toString();
			// Both the in-memory UserData and the stored "phone" preference are updated, so later
			// reads from either one see the new number; commit writes the preference
			// synchronously.
			UserData.getInstance().phone = phone;
			mBaseActivity.getDefaultPreferences().edit().putString("phone", phone).commit();
			mBaseActivity.getApp().updateBalance();
			mBaseActivity.showToast(R.string.rebind_bind_success);
			mBaseActivity.finish();
			super.onBindNewPhoneSuccess();
		};
		@Override
		public void onStart() {
			mBaseActivity.showProgressDialog(
					"",
					getString(R.string.progress_msg_waitting),
					true,
					true);
			super.onStart();
		}
		@Override
		public void onFailed(String reason) {
			mBaseActivity.showToast(reason);
			super.onFailed(reason);
		}
		@Override
		public void onFinish() {
			mBaseActivity.dismissProgressDialog();
			super.onFinish();
		}
	};
	@Override
	public void onDestroy() {
		gcb_get_code.stopGetCodeTime();
		super.onDestroy();
	}
}
