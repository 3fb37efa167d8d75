/*
 * Shows the login form, fills in the account field and handles the login, forgot-password and
 * register taps. onClick checks the trimmed inputs and the network, opens a progress dialog and
 * hands off to loginAction. The overridden callbacks below close that dialog and show the outcome.
 * Intent extras set the title and decide whether the register row appears.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;

public class LoginActivity extends BaseRLActivity implements View.OnClickListener {

	private EditText loginNameEditText;
	private EditText loginPasswordEditText;
	private TextView registTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		init();
	}
	
	private void init() {
		// The "logout" extra carries a string resource id that is used as the title; without it
		// the title falls back to R.string.login.
		int titleid = getIntent().getIntExtra( "logout", R.string.login );
		setCustomTitle( titleid, true );

        boolean canRegist = getIntent().getBooleanExtra("canRegist", true);
		findViewById( R.id.iv_title_back ).setVisibility( View.GONE );
		registTextView = (TextView) findViewById(R.id.tv_regist);
        Tools.underlineTextView( registTextView );
        findViewById(R.id.tv_regist).setOnClickListener(this);
        // When canRegist is false only the llyt_regist container is hidden; the click listener on
        // tv_regist stays set either way.
        findViewById(R.id.llyt_regist).setVisibility(canRegist ? View.VISIBLE : View.GONE);
        findViewById(R.id.user_login).setOnClickListener(this);
        TextView tvforgetpwd = (TextView) findViewById(R.id.user_forget_passsword);
        tvforgetpwd.setOnClickListener(this);
        loginNameEditText = (EditText) findViewById(R.id.user_login_name);
        loginPasswordEditText = (EditText) findViewById(R.id.user_login_pwd);
        // The last stored phone is used first; the device number is used only when no non-empty
        // phone is saved.
        String phone = getDefaultPreferences().getString( "phone", null );
        if( phone != null && phone.length() > 0 )
        {
        	loginNameEditText.setText( phone ); // 默认登陆上次的帐号
        }
        else
        {
        	loginNameEditText.setText( Tools.getDevicePhone(this) ); // 默认登陆设备帐号
        }
        // Focus goes to the first field that still needs input. The check runs after the name is
        // filled in, so an empty device number leaves focus on the name.
        if( loginNameEditText.getText().length() == 0 )
        {
        	loginNameEditText.requestFocus(); // 先输入帐号
        }
        else
        {
        	loginPasswordEditText.requestFocus(); // 先输入密码
        }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login:
			String name = loginNameEditText.getText().toString().trim();
			if (name.length() == 0) {
				alertToast(loginNameEditText, R.string.loginpro1);
				break;
			}
			String pwd = loginPasswordEditText.getText().toString().trim();
			if (pwd.length() == 0) {
				alertToast(loginPasswordEditText, R.string.loginpro2);
				break;
			}
			if (!Tools.isNetworkAvailable()) {
				showNetworkException(false);
				break;
			}
			// This dialog stays up until one of the overridden result callbacks below dismisses
			// it.
			showProgressDialog("","登录中...", true, false );
			loginAction(name, pwd, "normal");
			break;
		case R.id.user_forget_passsword:
			gotoActivity(FindPasswordActivity.class);
			break;
        case R.id.tv_regist:
        	gotoActivity(RegisterActivity.class);
            break;
		}
	}


    @Override
    protected void onRegistResult( String phone, boolean regist )
    {
    	dismissProgressDialog();
    	// When regist is false the dialog is closed and nothing else is shown.
    	if( regist )
    	{
    		String tips = "您已经是多聊用户, 请使用帐号密码登录!";
    		showDialog( tips );
    	}
    }

    
    @Override
    protected void onRegistFaild( String result )
    {
    	dismissProgressDialog();
    	// Any failure reported here opens RegisterActivity instead of showing the result text.
    	gotoActivity( RegisterActivity.class );
    }
    
    
    @Override
    protected void onLoginFaild( String result )
    {
    	dismissProgressDialog();
		showDialog( result );
    }
    
    
	@Override
	public int getActivityTitleId() {
		return R.string.title_login;
	}
	
}
