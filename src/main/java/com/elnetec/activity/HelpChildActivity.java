/*
 * Shows one help text chosen by the caller's "resid" string id and adapts the screen to it. The id
 * picks the title and which extra pieces appear, such as a rule panel, a problem section or a
 * recharge button. The recharge button opens the main tabs on the recharge tab and closes this
 * screen.
 */
package com.elnetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnetec.R;

public class HelpChildActivity extends BaseActivity implements View.OnClickListener{

	int resid = -1;
	Button btnRech;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.layout_helpinfo );
		resid = getIntent().getIntExtra( "resid" , -1);
		( (TextView) findViewById( R.id.tvContent ) ).setText( resid );
		// Ids outside these cases keep the base layout with no custom title or button.
		switch( resid ) {
		case R.string.recharge:
			setCustomTitle( R.string.setrecharge, true );
			btnRech = (Button)findViewById( R.id.btn_recharge );
			btnRech.setVisibility( View.VISIBLE );
			btnRech.setOnClickListener( this );
			break;
		case R.string.problems:
			setCustomTitle( R.string.setproblem, true );
			findViewById( R.id.helpinfo ).setVisibility( View.VISIBLE );
			break;
		case R.string.expenses:
			setCustomTitle( R.string.title_expenses_explain, true );
			btnRech = (Button)findViewById( R.id.btn_recharge );
			btnRech.setVisibility( View.VISIBLE );
			btnRech.setOnClickListener( this );
			break;
		case R.string.vipexplain:
			setCustomTitle( R.string.signinvip, true );
			break;
		case R.string.signrule:
			setCustomTitle( R.string.signinRule, true );
			// The sign-in rule and meal cases share the mealpro panel and only swap the text
			// placed in tvpro.
			findViewById( R.id.mealpro ).setVisibility( View.VISIBLE );
			( (TextView) findViewById( R.id.tvpro ) ).setText( R.string.signrulepro );
			break;
		case R.string.meal:
            setCustomTitle( R.string.setmeal, true );
            findViewById( R.id.mealpro ).setVisibility( View.VISIBLE );
            ( (TextView) findViewById( R.id.tvpro ) ).setText( R.string.mealpro );
            btnRech = (Button)findViewById( R.id.btn_recharge );
            btnRech.setVisibility( View.VISIBLE );
            btnRech.setOnClickListener( this );
            break;
		}
	}
	
	@Override
	public int getActivityTitleId() {		
		return R.string.title_help_info;
	}

	@Override
	public void onClick( View v ) {
		switch( v.getId() ) {
		case R.id.btn_recharge:
			// The "tab" extra names the tab the main screen should open; finish removes this page
			// so back does not return to it.
			Intent intent = new Intent();
			intent.putExtra( "tab", "RechargeActivity" );
			intent.setClass( HelpChildActivity.this, MainTabActivity.class );
			startActivity( intent );
			overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
			finish();
			break;
		default:
			break;
		}
	}
}
