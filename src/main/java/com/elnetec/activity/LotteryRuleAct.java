/*
 * Shows the lottery rules as a banner image and text. Cached copies in the app's private files
 * rule.png and rule.txt are shown at once, then queryRuleAction asks the server for the banner URL
 * and rule text in the background. setRulePicture and setRuleText either reuse or refresh those
 * files based on an update id, and leave their result in ruleBitmap and ruleContent, which
 * onPostExecute redraws. A null return from the background step means success; a non-null one is
 * an error message shown in a dialog.
 */
package com.elnetec.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.utils.Tools;
import com.wjt.lib.NetTools;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class LotteryRuleAct extends BaseActivity {
	
	private ImageView iv_banner;
	
	private Bitmap ruleBitmap;
	
	private TextView tv_ruleContent;
	
	private String ruleContent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.layout_lotteryrule);
		setCustomTitle( getActivityTitleId(), true );
		initViews();
	}
	
	private void initViews() {
		iv_banner = (ImageView) findViewById(R.id.iv_ads_default);
		tv_ruleContent = (TextView) findViewById(R.id.tvRuleContent);
		// A missing cache file makes openFileInput throw; the catch leaves the banner and the text
		// at their layout defaults.
		try {
			byte[] bt = readLocal( "rule.png" );
			if ( bt!= null && bt.length > 0 )
			{
				ruleBitmap = BitmapFactory.decodeByteArray( bt, 0, bt.length );
				iv_banner.setImageBitmap( resizeImage( ruleBitmap ) );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		try {
			byte[] ruleTextByte = readLocal( "rule.txt" );
			if(ruleTextByte != null && ruleTextByte.length > 0){
				// The text's <br /> markers are removed, not turned into line breaks.
				ruleContent = new String(ruleTextByte);
				String ruleStr = ruleContent.replaceAll("<br />", "");
				tv_ruleContent.setText(ruleStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		queryRuleAction();
		
	}
	
	
	
	private void queryRuleAction()
	{
		showProgressDialog("","正在连接服务器", true, true );
		createUEvent( "drawing", "rule" );
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>()
		{

			@Override
			protected Object doInBackground( Object... params )
			{
				JSONObject json = NetTools.getInstance().requestAction( "getLuckDrawRule" );
				System.out.println("活动规则请求返回：---》"+json);
				String code = "404";
				String reason = null;
				try
				{
					reason = Tools.getJsonReason( json );
					if( json != null && json.getInt( "result" ) == 0 )
					{
						code = "0";
						String bannerUrl = json.getString( "bannerUrl" );
						String ruleCon = json.getString( "content" );
						// Both caches compare their own stored id against the value under the
						// "drawing" preference; while that is empty, nothing is read from the cache.
						String updateId = getDefaultPreferences().getString( "drawing", "" );
						setRulePicture( bannerUrl, updateId );
						setRuleText( ruleCon, updateId );
						// Clearing reason marks success, because onPostExecute treats a null
						// result as the signal to redraw.
						reason = null;
					}
				}
				catch( Exception e )
				{
					code = "886";
					reason = "系统繁忙(886), 请稍后再试!";
				}
				commitUEvent( code );
				return reason;
			}

			@Override
			protected void onPostExecute( Object result )
			{
				dismissProgressDialog();
				if( result == null )
				{
					if( ruleBitmap != null )
					{
						iv_banner.setImageBitmap( resizeImage( ruleBitmap ) );
					}
					if( ruleContent != null )
					{
						String ruleStr = ruleContent.replaceAll("<br />", "");
						tv_ruleContent.setText(ruleStr);
					}
				}
				else
				{
					showDialog( result.toString() ); // 有错提示后 不做更新
				}
			}
		};
		task.execute();
	}
	
	private void setRulePicture( String downUrl, String updateId )
	{
		try
		{
			String prevUpateId = getDefaultPreferences().getString( "drawingrule", "" );
			String fileName = "rule.png";
			// A matching id reuses rule.png; otherwise the image is downloaded. The id is stored
			// only after the file is written, so a failed write means another download next time.
			// An empty id (no drawing picture cached yet) never counts as a match.
			boolean local = updateId.length() > 0 && prevUpateId.equals( updateId );
			System.out.println("《抽奖规则页面》是否有图片缓存local----->"+local);
			// If the id matches but rule.png is missing, readLocal throws and the catch below
			// leaves ruleBitmap as it was.
			byte[] imgBytes = local ? readLocal( fileName ) : NetTools.httpGetter( downUrl );
			if( imgBytes != null )
			{
				// ruleBitmap is replaced here, off the main thread, and is drawn only when
				// onPostExecute runs.
				ruleBitmap = BitmapFactory.decodeByteArray( imgBytes, 0, imgBytes.length );
				if( !local )
				{
					OutputStream os = openFileOutput( fileName, MODE_PRIVATE );
					os.write( imgBytes );
					os.close();
					SharedPreferences.Editor edit = getDefaultPreferences().edit();
					edit.putString( "drawingrule", updateId );
					edit.commit();
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void setRuleText( String ruleContent2, String updateId ) throws Exception {
		String prevUpateId2 = getDefaultPreferences().getString("ruleText", "");
		String ruleName = "rule.txt";
		// Uses the same rule as the picture cache, but tracks the id under its own "ruleText" key,
		// so each file is refreshed on its own.
		boolean local2 = updateId.length() > 0 && prevUpateId2.equals( updateId );
		System.out.println("《抽奖规则页面》是否有文字缓存local2----->"+local2);
		// Without a match, the text comes straight from the response and is cached. With a match,
		// the server text is ignored and rule.txt is read; if that file is missing, the exception
		// reaches the caller as 886.
		byte[] ruleBytes = local2 ? readLocal(ruleName) : ruleContent2.getBytes();
		if (ruleBytes != null){
			ruleContent = new String(ruleBytes);
			if( !local2 )
			{
				OutputStream os2 = openFileOutput( ruleName, MODE_PRIVATE );
				os2.write( ruleBytes );
				os2.close();
				SharedPreferences.Editor edit = getDefaultPreferences().edit();
				edit.putString( "ruleText", updateId );
				edit.commit();
			}
		}
	}
	
	public byte[] readLocal( String fileName ) throws Exception 
	{
		byte[] bytes = null;
		InputStream is = openFileInput( fileName );
		if( is != null )
		{
			// Reads the whole file in one call, with the buffer sized by available().
			bytes = new byte[is.available()];
			is.read( bytes );
			is.close();
		}
		return bytes;
	}
	
	public Bitmap resizeImage(Bitmap bitmap) {// 按屏幕宽度等比缩放图片
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth(); // 屏幕宽
		int width = bitmap.getWidth();//图片宽
		int height = bitmap.getHeight();//图片高
		int newWidth = screenWidth;//按屏幕宽
		// Height is scaled by the same ratio as width, using integer math. For example, a 400x200
		// image on a 1080-wide screen becomes 1080x540, a scale of 2.7 on both axes.
		int newHeight = screenWidth*height/width;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// The last argument turns on filtering for smoother scaling.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,height, matrix, true);
		return resizedBitmap;
	}
	
	@Override
	public int getActivityTitleId()
	{
		return R.string.lotterrule;
	}
	
}
