/*
 * Shows four help entries as an accordion. Tapping an entry toggles its text, collapses the
 * others, and sets each arrow and title selection to match. init fills parallel arrays indexed 0
 * to 3, and the click listener maps each entry's id to one of those indexes.
 */
package com.elnetec.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;

public class HelpActivity extends BaseActivity{
	
	private ImageView[] ivs;
	private View[] tvstitle;
	private TextView[] tvs;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.layout_help );
		init();
	}
	
	private void init(){
		setCustomTitle( getActivityTitleId(), true );
		final int[] freeids = new int[]{ R.id.free1, R.id.free2, R.id.free3, R.id.free4};
		final int[] tvfreeidstitle = new int[]{R.id.tvfree1_title, R.id.tvfree2_title, R.id.tvfree3_title, R.id.tvfree4_title};
		final int[] tvfreeids = new int[]{ R.id.tvfree1, R.id.tvfree2, R.id.tvfree3, R.id.tvfree4};
		final int[] ivfreeids = new int[]{ R.id.ivfree1, R.id.ivfree2, R.id.ivfree3, R.id.ivfree4};
		tvstitle = new View[tvfreeidstitle.length];
		tvs = new TextView[tvfreeids.length];
		ivs = new ImageView[tvfreeids.length];
		// All four id arrays must keep the same length and order, since index i ties an entry to
		// its text, arrow and title.
		final int size = freeids.length;
		for (int i = 0; i < size; i++) {
			findViewById( freeids[i] ).setOnClickListener( freeItemClickLis );
			tvs[i] = (TextView) findViewById( tvfreeids[i] );
			ivs[i] = (ImageView) findViewById( ivfreeids[i] );
			tvstitle[i] = findViewById( tvfreeidstitle[i] );
		}
	}
	
	View.OnClickListener freeItemClickLis = new View.OnClickListener(){

		@Override
		public void onClick( View v ) {
			switch( v.getId() ) {
			case R.id.free1:
				showOrHide( 0 );
				break;
			case R.id.free2:
				showOrHide( 1 );
				break;
			case R.id.free3:
				showOrHide( 2 );
				break;
			case R.id.free4:
				showOrHide( 3 );
				break;
			}
		}
		
		private void showOrHide( int id ){
			int size = tvs.length;
			for (int i = 0; i < size; i++) {
				if( i == id ){
					// Visibility is toggled first and the arrow and title then read the new value,
					// so opening entry 1 shows its down arrow and selects its title.
					tvs[i].setVisibility( tvs[i].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
					ivs[i].setImageResource( tvs[i].getVisibility() == View.VISIBLE ? R.drawable.bt_arrow_down : R.drawable.bt_arrow_right );
					tvstitle[i].setSelected( tvs[i].getVisibility()==View.VISIBLE );
				}
				else{
					// Every other entry is closed, so at most one text is open at a time.
					tvs[i].setVisibility( View.GONE );
					ivs[i].setImageResource( R.drawable.bt_arrow_right );
					tvstitle[i].setSelected( false );
				}
			}
		}
	};
	
	@Override
	public int getActivityTitleId() {
		return R.string.sethelp;
	}
	
}
