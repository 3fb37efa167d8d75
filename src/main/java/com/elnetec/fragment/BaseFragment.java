/*
 * Gives fragments typed access to their host activity: each getter returns the host cast to
 * BaseActivity or AdsActivity, or null when there is no host or it is another type.
 */
package com.elnetec.fragment;

import androidx.fragment.app.Fragment;

import com.elnetec.activity.AdsActivity;
import com.elnetec.activity.BaseActivity;

public class BaseFragment extends Fragment {

	public BaseActivity getBaseActivity(){
		BaseActivity activity = null;
		if(getActivity() != null && getActivity() instanceof BaseActivity){
			activity = (BaseActivity)getActivity();
		}
		return activity;
	}
	public AdsActivity getAdsActivity(){
		AdsActivity activity = null;
		if(getActivity() != null && getActivity() instanceof AdsActivity){
			activity = (AdsActivity)getActivity();
		}
		return activity;
	}
}
