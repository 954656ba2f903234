/*
 * Shows an about screen built on BaseAboutDialog, supplying its layout and web view ids and a
 * title taken from the launching Intent. While the screen is visible it keeps a Flurry session and
 * a Google Analytics activity session open, pairing onStart with onStop. It also puts
 * AnalyticsExceptionParser on the default exception handler. Tapping the title or the back button
 * highlights both header views on press, then logs an event and closes the screen on release.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.BaseAboutDialog;
import com.ixdedex.net.aedhelpertw.tool.Constants;

public class AboutActivity extends BaseAboutDialog {
 
	/**
	 * Assigned in onStart and used by onStop and the touch listener, so it is set whenever the
	 * screen is visible.
	 */
	private EasyTracker easyTracker;
	@Override
	public void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this,Constants.FLURRY_KEY);
        easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);
        // Only a Google Analytics ExceptionReporter gets the custom parser; any other default
        // handler is left as it is.
        Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter)myHandler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }
	}
	 
	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    easyTracker.activityStop(this);
	}
 
	@Override
	protected void onResume() {
		super.onResume();
 
		initComponent();
	}
 
	protected int getId_webView() {
		return R.id.webView;
	}
 
	protected int getLayout_about_dialog() {
		return R.layout.about_dialog;
	}
	/**
	 * 初始化元件
	 * 	 
	 */
	private void initComponent(){
		Button bt_back1= (Button)findViewById(R.id.bt_back1);
 
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);		
 
		// The launching Intent must carry extras holding a "title" string, which becomes the
		// header text.
		String title=getIntent().getExtras().getString("title");
		TextView tv1 = (TextView) findViewById(R.id.tv_title);
			tv1.setText(title);
	}
 
	//標題及動作列上監聽事件
	View.OnTouchListener titleTouchListner= new View.OnTouchListener(){
 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView txt=(TextView)findViewById(R.id.tv_title);
			LinearLayout nav1 =(LinearLayout)findViewById(R.id.nav1);
			// ACTION_MASK drops the pointer-index bits so multi-touch variants match these cases;
			// one listener serves both views, so the title and nav bar always change colour
			// together.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
 
			case MotionEvent.ACTION_DOWN:
				txt.setBackgroundColor( getResources().getColor(R.color.whiteHalfOpacity) );
				nav1.setBackgroundColor( getResources().getColor(R.color.whiteHalfOpacity) );
				break;			
 
			case MotionEvent.ACTION_UP:
				easyTracker.send(MapBuilder
				        .createEvent("ui_action",     // Event category (required)
				                     "button_press",  // Event action (required)
				                     "About - title",   // Event label
				                     null)            // Event value
				        .build()
				);
				txt.setBackgroundColor( getResources().getColor(R.color.red) );
				nav1.setBackgroundColor( getResources().getColor(R.color.red) );
				finish();
				break;
 
			}
 
			// Returning true consumes ACTION_DOWN, which lets the matching ACTION_UP reach this
			// listener.
			return true;
		}		
	};	
 
}
