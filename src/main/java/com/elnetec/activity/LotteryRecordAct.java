/*
 * Shows the user's lottery draw history in a list. queryRecordAction fetches the log in the
 * background and stores it in the array field, which RecordAdapter reads for its row count and row
 * contents. An empty log hides the list container and shows a placeholder view instead. Server or
 * parse failures are shown in a dialog, and a 404 or 886 code is committed to the event opened
 * before the request.
 */
package com.elnetec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryRecordAct extends BaseActivity {

	private RecordAdapter adapter;
	/**
	 * Log entries from the last successful query; null until then, which the adapter treats as
	 * zero rows.
	 */
	private JSONArray array;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.layout_charts_lottery );
		init();
	}
	
	private void init()
	{
		setCustomTitle( getActivityTitleId(), true );
		ListView lvLotteryRecord = (ListView) findViewById( R.id.lvcharts );
		adapter = new RecordAdapter();
		lvLotteryRecord.setAdapter( adapter );
		queryRecordAction();
	}
	
	
	private void queryRecordAction()
	{
		showProgressDialog("","正在连接服务器", true, true );
		createUEvent( "drawing", "record" );
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
		{

			@Override
			protected Object doInBackground( Object... params )
			{
				return NetTools.getInstance().requestAction( "getLuckDrawLog" );
			}

			@Override
			protected void onPostExecute( Object result )
			{
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				System.out.println("抽奖记录请求返回值：----》"+json);
				String code = "404";
				String reason = null;
				boolean success = false;
				try
				{
					reason = Tools.getJsonReason( json );
					if( json != null && json.getInt( "result" ) == 0 )
					{
						success = true;
						code = "0";
						// The adapter is told to refresh only when the log has entries; an empty
						// log shows tvcharts and hides lincharts.
						array = json.getJSONArray( "log" );
						if(array.length()>0){
							findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
							findViewById(R.id.tvcharts).setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}else {
							findViewById(R.id.lincharts).setVisibility(View.GONE);
							findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
						}
						
					}
				}
				catch( Exception e )
				{
					code = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent( code );
				if( !success )
				{
					showDialog( reason );
				}
			}
		};
		task.execute();
	}
	
	class RecordAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return array==null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row's JSON; getView reads array
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv = null;
			// A new row view is inflated only when none is recycled; the holder stored in the tag
			// avoids repeat findViewById calls when a row is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(LotteryRecordAct.this).inflate(R.layout.list_item_lottery_charts, null);
				hv = new HolderView();
				hv.tvDate = (TextView) convertView.findViewById(R.id.tvdate);
				hv.tvGift = (TextView) convertView.findViewById(R.id.tvPrize);
				convertView.setTag(hv);
			} else {
				hv = (HolderView) convertView.getTag();
			}
			try {
				// Each entry supplies its "time" and "name" fields; a missing field is caught here
				// and only logged.
				JSONObject json = array.getJSONObject( position );
				hv.tvDate.setText( json.getString( "time" ) );
				hv.tvGift.setText( json.getString( "name" ) );
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every row gets the layout_bg colour, set again on each bind.
			convertView.setBackgroundColor( getResources().getColor( R.color.layout_bg ) );
			return convertView;
		}

		class HolderView {

			TextView tvDate;
			TextView tvGift;
		}
		
	}
	
	
	@Override
	public int getActivityTitleId()
	{
		return R.string.lotterrecord;
	}
	
}
