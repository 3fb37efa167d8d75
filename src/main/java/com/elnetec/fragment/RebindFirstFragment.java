/*
 * First step of rebinding the account's phone: it shows the current kcid and phone from UserData,
 * requests an SMS code for the old phone, and checks the code the user types. onCreateView finds
 * the views, fills them and wires the clicks, in that order, because init and setListeners use the
 * fields findViews sets. Both server calls report to one Rebind.RebindListener. It shows a
 * progress dialog while a request runs and toasts failures. It starts the resend countdown once a
 * code is sent, and on a valid code it asks the host activity to turn to the next step.
 */
package com.elnetec.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.activity.BaseActivity;
import com.elnetec.listener.RebindTurnNextStepListener;
import com.elnetec.view.ClearEditText;
import com.wjt.extralib.core.Rebind;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.view.GetCodeButton;

public class RebindFirstFragment extends Fragment implements View.OnClickListener{

	private TextView tv_kcid;
	private TextView tv_phone;
	private ClearEditText cet_code;
	private GetCodeButton gcb_get_code;
	private View v_next;
	private BaseActivity mBaseActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rebind_first, container, false);

		findViews(view);
		init();
		setListeners();
		return view;
	}

	private void findViews(View root) {
		tv_kcid = (TextView) root.findViewById(R.id.tv_kcid);
		tv_phone = (TextView) root.findViewById(R.id.tv_phone);
		cet_code = (ClearEditText) root.findViewById(R.id.cet_code);
		gcb_get_code = (GetCodeButton) root.findViewById(R.id.gcb_get_code);
		v_next = root.findViewById(R.id.v_next);
	}



	private void init() {
		UserData ud = UserData.getInstance();
		tv_kcid.setText(getString(R.string.rebind_kcid)+ud.kcid);
		tv_phone.setText(getString(R.string.rebind_oldphone)+ud.phone);
		// The cast requires the host to be a BaseActivity; any other host throws
		// ClassCastException here.
		mBaseActivity =  (BaseActivity) getActivity();
	}

	private void setListeners() {
		gcb_get_code.setOnClickListener(this);
		v_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gcb_get_code:
			Rebind.getOldPhoneCode(mRebindListener);
			break;
		case R.id.v_next:
			//携带短信验证码进入第二步
			String code = cet_code.getText().toString();
			// An empty code puts an error on the field and sends no request.
			if(code.length() == 0){
				cet_code.setError(getString(R.string.rebind_error_input_code));
				break;
			}
			Rebind.checkOldPhoneCode(cet_code.getText().toString(), mRebindListener);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the resend countdown before the fragment is destroyed, whether or not a code was
		// ever requested.
		gcb_get_code.stopGetCodeTime();
		super.onDestroy();
	}

	private Rebind.RebindListener mRebindListener = new Rebind.RebindListener(){

		public void onGetOldPhoneCodeSuccess() {
			mBaseActivity.showToast(R.string.rebind_toast_code_send);
			gcb_get_code.startGetCodeTime();
			super.onGetOldPhoneCodeSuccess();
		};

		public void onCheckOldPhoneCodeSuccess() {
			((RebindTurnNextStepListener)getActivity()).turnNextStep();
			gcb_get_code.stopGetCodeTime();
			super.onCheckOldPhoneCodeSuccess();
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
}
