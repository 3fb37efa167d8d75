/*
 * Shop screen built on BaseShopActivity: it names the activities to open and supplies the progress
 * dialog the base class shows and hides around its work.
 */
package com.elnetec.activity;

import android.app.ProgressDialog;

import com.wjt.extralib.actvity.BaseShopActivity;

public class ShopActivity extends BaseShopActivity {

	private ProgressDialog mPD;// 提示框

	@Override
	public Class<?> getShopDetailActivityClass() {
		return ShopBuyRecoderActivity.class;
	}

	@Override
	public Class<?> getShopBuyRecoderActivityClass() {
		return ShopBuyRecoderActivity.class;
	}

	@Override
	protected void showProgress(String msg) {
		// Indeterminate and not cancelable, so it stays until dismissProgress is called.
		mPD = ProgressDialog.show(ShopActivity.this, "", msg, true, false);
	}

	@Override
	protected void dismissProgress() {
		// Guards against dismissProgress being called before any showProgress.
		if (null != mPD) {
			mPD.dismiss();
		}
	}

}
