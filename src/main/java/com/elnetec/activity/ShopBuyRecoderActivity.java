/*
 * Purchase-record screen that opens on its first page once the base class has built its views.
 */
package com.elnetec.activity;

import android.os.Bundle;

import com.wjt.extralib.actvity.BaseShopBuyRecoderActivity;

/**
 * 购买记录
 */
public class ShopBuyRecoderActivity extends BaseShopBuyRecoderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Selects page 0 after super.onCreate, so the base views exist before the page switch.
		onPageSelected(0);
	}

}
