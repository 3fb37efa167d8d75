/*
 * Runs the swipeable intro pages with a row of dot indicators, then leaves for the main tabs or
 * registration. OnViewChange lights the current dot and sets gotoAct while the last page is
 * showing. dispatchTouchEvent then watches for a leftward swipe on that page. Either that swipe or
 * the end button calls gotoAct(), which closes every activity and opens the next screen.
 */
package com.elnetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnetec.R;
import com.elnetec.view.OnViewChangeListener;
import com.elnetec.view.ScrollLayout;
import com.wjt.extralib.utils.UserData;

public class GuidesActivity extends BaseActivity implements OnViewChangeListener, View.OnClickListener{

    private ScrollLayout sl;
    private ImageView[] ivs;
    private float startX;
    /**
     * True only while the last page is shown; set in OnViewChange.
     */
    private boolean gotoAct;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.layout_guides );
        init();
    }
    
    private void init(){
    	sl = (ScrollLayout) findViewById( R.id.scrollLayout );
        sl.SetOnViewChangeListener(this);
        LinearLayout layPoint = (LinearLayout) findViewById( R.id.layPoint );
        ivs = new ImageView[layPoint.getChildCount()];
        int size = layPoint.getChildCount();
        for (int i = 0; i < size; i++) {
			ivs[i] = (ImageView) layPoint.getChildAt( i );
			ivs[i].setOnClickListener( this );
			// The tag stores the dot's index, which onClick parses to snap to that page.
			ivs[i].setTag( i );
		}
    	findViewById( R.id.btn_user_guides_end ).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				gotoAct();				
			}
		} );
    }
    
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
    	boolean dispatchTouchEvent;
    	if( !gotoAct )
    		dispatchTouchEvent = super.dispatchTouchEvent( ev );
    	else{
    		// on the last page a left swipe leaves the guide
    		switch( ev.getAction() ) {
				case MotionEvent.ACTION_DOWN:					
					startX = ev.getX();
					break;
				case MotionEvent.ACTION_UP:
					// A rightward release passes through untouched so the user can still page
					// back.
					if( ev.getX() > startX )
						return super.dispatchTouchEvent( ev );
					// A release more than 10 pixels left of the press counts as a swipe off the
					// last page; smaller moves are treated as taps.
					if( ev.getX() - startX < -10 ){
						gotoAct();
						return super.dispatchTouchEvent( ev );
					}
					break;
			}
    		dispatchTouchEvent = super.dispatchTouchEvent( ev );
    	}
    	return dispatchTouchEvent;
    }
    
    
    private void gotoAct(){
    	closeAllActivity();
    	// Logged-in users go to the main tabs with the incoming "first" extra forwarded; everyone
    	// else goes to registration with canLogin set.
    	if( UserData.getInstance().isLogin ){
    		Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("first", getIntent().getStringExtra("first"));
    		startActivity( intent );
    		overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
    	}
    	else{
    		Intent intent = new Intent(this,RegisterActivity.class);
    		intent.putExtra("canLogin", true);
    		gotoActivity(intent);
    	}
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Menu, back and home releases skip the superclass handling and are reported as unhandled.
    	if( keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME )
    		return false;
    	return super.onKeyUp(keyCode, event);
    }
    @Override
    public int getActivityTitleId() {
    	return R.string.title_guides;
    }

	@Override
	public void OnViewChange( int view ) {
		// The last child index marks the final page: with three pages, only view 2 enables the
		// swipe-out.
		gotoAct = view == sl.getChildCount() - 1;
		int size = ivs.length;
		for (int i = 0; i < size; i++) {
			// Dot i lights when i matches the page index, so dots and pages must be in the same
			// order.
			if (view == i)
				ivs[i].setImageResource( R.drawable.bg_dialback_pointlinght );
			else
				ivs[i].setImageResource( R.drawable.bg_dialback_point );
		}
	}

	@Override
	public void onClick( View v ) {
		sl.snapToScreen( Integer.parseInt( v.getTag().toString() ) );
	}
}
