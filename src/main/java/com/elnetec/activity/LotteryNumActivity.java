/*
 * Lets the user turn account balance into lottery draws. On start it shows the balance held in
 * UserData and the draw count passed in, then asks the server for the exchange rate. yanZheng
 * checks the typed count against that rate and the balance, and doExchange submits it. A
 * successful exchange updates leftCount and the local balance, and after a short delay it updates
 * the two labels. Leaving by the back icon or the back key returns leftCount to the caller with
 * RESULT_CANCELED.
 */
package com.elnetec.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class LotteryNumActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_zhangHuYuE;
	private TextView tv_lotteryNum;
	
	private EditText et_inputNum;
	
	private Button btn_duiHuan;
	private TextView tv_duiHuanBiLi;
	
	private ImageView btn_backImg;
	
	private String balance = null;
	
	private String numStr = null;
	
	private int leftCount = 0;
	
	private int num = 0;
	
	/**
	 * The balance as a number, parsed once from UserData and reduced locally by each paid
	 * exchange; it stays 0 when UserData has no balance.
	 */
	private double total = 0;
	
	/**
	 * The price of one draw, taken from the number before the first 元 in the server content; it is
	 * 0 until that request succeeds.
	 */
	private double duiHuanBiLi = 0;
	
	/**
	 * The cost of the exchange in progress, num times duiHuanBiLi, kept so the success handler can
	 * subtract it and display it.
	 */
	private double pay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.layout_lotterynum );
		setCustomTitle( getActivityTitleId(), true );
		
		initViews();
		setListenres();
	}

	/*********************************************************************************
	 * <p>
	 * 方法描述 ：初始化UI界面
	 * </p>
	 *********************************************************************************/
	private void initViews() {
		btn_backImg = (ImageView) findViewById(R.id.iv_title_back);

		if(UserData.getInstance().balance != null){
			balance = UserData.getInstance().balance;
			total = Double.parseDouble( balance );
		}
		tv_zhangHuYuE = (TextView) findViewById(R.id.tv_zhangHuYuE);
		if(balance != null){
			tv_zhangHuYuE.setText(balance);
		}
		
		tv_lotteryNum = (TextView) findViewById(R.id.tv_lotterynum);
		// leftCount starts from the caller's extra and is replaced by the server's value after
		// each successful exchange.
		leftCount = getIntent().getIntExtra( "leftCount", 0 );
		tv_lotteryNum.setText(String.valueOf(leftCount));
		
		et_inputNum = (EditText) findViewById(R.id.et_inputnum);
		
		btn_duiHuan = (Button) findViewById(R.id.btn_duihuan);
		tv_duiHuanBiLi = (TextView) findViewById(R.id.tv_duihuanbili);
		
		queryLeftCountAction();
	}
	
	/*********************************************************************************
	 * <p>
	 * 方法描述 ：给UI控件设置监听器
	 * </p>
	 *********************************************************************************/
	private void setListenres() {
		btn_duiHuan.setOnClickListener(this);
		btn_backImg.setOnClickListener(this);
	}
	
	
	private void queryLeftCountAction()
	{
		showProgressDialog("","正在连接服务器", true, true );
		createUEvent( "drawing", "exchange" );
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
		{

			@Override
			protected Object doInBackground( Object... params )
			{
				return NetTools.getInstance().requestAction( "initLuckDrawExPage" );
			}

			@Override
			protected void onPostExecute( Object result )
			{
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				System.out.println("抽奖兑换请求返回值-----》"+json);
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
						// Content such as "2元..." is shown as-is and split on 元, so str[0] is "2"
						// and the rate becomes 2.0; empty content leaves the rate unchanged.
						String duihuanStr = json.getString( "content" );
						if(duihuanStr.length()>0){
							tv_duiHuanBiLi.setText(duihuanStr);
							String[] str = duihuanStr.split("元");
							duiHuanBiLi = Double.parseDouble(str[0]);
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_duihuan:
			// The button is disabled for 2.5 seconds whatever the outcome, so taps in that window
			// are ignored; runnable2 re-enables it.
			btn_duiHuan.setClickable(false);
			btn_duiHuan.postDelayed(runnable2,2500);
			yanZheng();
			break;
		case R.id.iv_title_back:
			// Returns the current count, as changed by any exchanges made on this screen.
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt( "leftCount", leftCount );
			intent.putExtras( b );
			setResult( RESULT_CANCELED, intent);
			finish();
			break;
		}
	}
	
	Runnable runnable2 = new Runnable() {
		@Override
		public void run() {
			btn_duiHuan.setClickable(true);
		}
	};
	
	private void yanZheng() {
		// The checks run in this order: empty, a lone 0, a leading zero such as "05", then cost
		// against balance; only input that passes all four is exchanged.
		numStr = et_inputNum.getText().toString().trim();
		if(numStr.length() == 0){
			showToast("请输入您要兑换的次数!");
		}else if (numStr.length() == 1 && "0".equals(numStr)) {
			showToast("兑换的次数不能为0，请重新输入！");
		}else if ("0".equals(numStr.substring(0, 1)) && numStr.length() > 1) {
			showToast("非法输入，次数开头不能为0,请重新输入！");
		}else if ((Integer.parseInt(numStr)*duiHuanBiLi ) > total) {
			BaseDialog dialog = showDialog( "对不起, 您的话费余额不足,\n请充值后重试！", sForR(R.string.cancel), new String[]{ "充值" } );
			dialog.setListener( new BaseDialog.ActionListener()
			{
				@Override
				public void onClick( BaseDialog dialog, int buttonIndex )
				{
					// Button index 1 switches to tab 2 of MainTabActivity; any other index does
					// nothing further.
					if( buttonIndex == 1 )
					{
						slideActivity( LotteryNumActivity.this, "MainTabActivity", 2 );
					}

				}
			} );
		}else{//正确输入
			num = Integer.parseInt(numStr);
			pay = num*duiHuanBiLi;
			doExchange();
		}
		
	}
	
	private void doExchange() {
		AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				ContentValues cvs = new ContentValues();
				cvs.put( "count", num );
				return NetTools.getInstance().requestAction( "ex4LuckDraw", cvs );
			}

			@Override
			protected void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				String code = "404";
				String reason = null;
				boolean success = false;
				try
				{
					reason = Tools.getJsonReason( json );
					if( json != null && json.getInt( "result" ) == 0 )
					{
						System.out.println("兑换后返回值：-----》"+json);
						success = true;
						code = "0";
						// The server's leftCount replaces the local one. The balance is reduced
						// locally by pay, and getApp().updateBalance() refreshes the shared value.
						leftCount = json.getInt("leftCount");
						total -= pay;
						getApp().updateBalance(); // 更新余额
						et_inputNum.setText("");
						// After 500 ms, runnable copies leftCount and the UserData balance into
						// the labels.
						tv_zhangHuYuE.postDelayed(runnable,500);
						// pay is shown with two decimals, so 3 draws at 0.5 read as 1.50.
						String msg = "兑换成功，本次兑换消耗您"+new DecimalFormat("0.00").format(pay)+"\n元话费，您获得了"+ num+"次抽奖机会！";
						showDialog(msg);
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
		asyncTask.execute();
	}
	
	Runnable runnable = new Runnable() {
		public void run() {
			// The balance label reads UserData rather than total, so it shows whatever value
			// updateBalance has stored by then.
			tv_lotteryNum.setText(String.valueOf(leftCount));
			tv_zhangHuYuE.setText(UserData.getInstance().balance);
		}
	};
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		// The back key returns leftCount the same way as the back icon in the title bar.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putInt( "leftCount", leftCount );
			intent.putExtras( b );
			setResult( RESULT_CANCELED, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public int getActivityTitleId() {
		return R.string.duihuan;
	}
	
}
