/*
 * Loads a web page given by the "url" extra into a WebView and closes when the header or back
 * button is released. onCreate reads the URL, inflates the layout, wires the header from the
 * "title" extra, then configures and loads the WebView. TrainingInfoListActivity supplies both
 * extras. onStart and onStop bracket a Flurry session and Google Analytics tracking, and the
 * tracker set in onStart also logs the header tap.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.Constants;

public class TrainingInfoWebViewActivity  extends Activity {
 
	private EasyTracker easyTracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The URL is read before the layout exists, but it is only used after setContentView, once
		// the WebView can be found.
		String url = getIntent().getExtras().getString("url");
		setContentView(R.layout.activity_traininginfo_webview);
		initComponent();
		
		initWebview(url);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);

		Thread.UncaughtExceptionHandler myHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
			exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		easyTracker.activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initWebview(String url) {

		WebView myWebView = (WebView) findViewById(R.id.webView);
		// With JavaScript enabled, scripts on the loaded page run. LOAD_CACHE_ELSE_NETWORK serves
		// any cached copy, even an expired one, and fetches from the network only when nothing is
		// cached.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setAppCacheEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		myWebView.loadUrl(url);
	}
	

	View.OnTouchListener titleTouchListner = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			LinearLayout ll = (LinearLayout)findViewById(R.id.nav1);
			// ACTION_DOWN turns the header half-transparent. ACTION_UP logs the press, sets the
			// header back to red and finishes, returning to the caller. Returning true keeps the
			// gesture's events coming to this view.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tv.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				ll.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				break;
			case MotionEvent.ACTION_UP:
				easyTracker.send(MapBuilder.createEvent("ui_action", // Event
																		// category
																		// (required)
						"button_press", // Event action (required)
						"Training Web View - title", // Event label
						null) // Event value
						.build());
				tv.setBackgroundColor(getResources().getColor(
						R.color.red));
				ll.setBackgroundColor(getResources().getColor(
						R.color.red));
				finish();
				break;
			}
			return true;
		}
	};
	
	private void initComponent() {
		Button bt_back1 = (Button) findViewById(R.id.bt_back1);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);
		
		// The header text is the "title" extra, which TrainingInfoListActivity sets to the back
		// label.
		String title = getIntent().getExtras().getString("title");
		TextView tv1 = (TextView) findViewById(R.id.tv_title);
		tv1.setText(title);
	}
}
