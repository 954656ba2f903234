/*
 * Shows a bundled HTML page in a WebView, with a title taken from the launching intent; the two
 * overrides give the base class its layout and WebView ids. Each resume reloads the page and wires
 * the title bar and back button to one touch listener that highlights on press and closes the
 * screen on release. Session analytics start in onStart and end in onStop.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.content.res.AssetManager;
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
import com.ixdedex.net.aedhelpertw.tool.BaseAboutDialog;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.FileUtil;

import java.io.IOException;
import java.io.InputStream;

public class DisclaimActivity extends BaseAboutDialog {

	private EasyTracker easyTracker;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);

		Thread.UncaughtExceptionHandler myHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter reporter = (ExceptionReporter) myHandler;
			reporter.setExceptionParser(new AnalyticsExceptionParser());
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
		setTitle(getString(R.string.about));

		// If the asset cannot be read, the page is loaded with empty content instead of failing.
		String sHtml = "";
		AssetManager assetManager = getAssets();
		try {
			InputStream is = assetManager.open("disclaim.html");
			sHtml = FileUtil.convertStreamToString(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String mimeType = "text/html";
		String encoding = "utf-8";
		WebView myWebView = (WebView) findViewById(getId_webView());
		// Setting webview properties.
		myWebView.getSettings().setJavaScriptEnabled(true);
		// optimze
		myWebView.getSettings().setAppCacheEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// The asset base URL lets relative links and images in the HTML resolve inside the app's
		// assets.
		myWebView.loadDataWithBaseURL("file:///android_asset/", sHtml,
				mimeType, encoding, null);
		initComponent();
	}

	/**
	 * Supplies the WebView id; onResume also uses it for its own lookup.
	 */
	@Override
	protected int getId_webView() {
		return R.id.webView;
	}

	@Override
	protected int getLayout_about_dialog() {
		return R.layout.about_dialog;
	}

	private void initComponent() {
		Button bt_back1 = (Button) findViewById(R.id.bt_back1);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);

		// The launching intent must carry a "title" extra; it replaces the title text on each
		// resume.
		String title = getIntent().getExtras().getString("title");
		TextView tv1 = (TextView) findViewById(R.id.tv_title);
		tv1.setText(title);

	}

	/**
	 * Shared by the title and the back button, it looks up both views by id rather than using v,
	 * so touching either highlights both. Returning true consumes the press, which is what lets
	 * ACTION_UP reach this listener.
	 */
	View.OnTouchListener titleTouchListner = new View.OnTouchListener()

	{
		public boolean onTouch(View v, MotionEvent event) {

			TextView tv = (TextView) findViewById(R.id.tv_title);
			LinearLayout nav = (LinearLayout) findViewById(R.id.nav1);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tv.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				nav.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				easyTracker
				.send(MapBuilder
						.createEvent("ui_action",
								"button_press",
								"Disclaim - title", null)
						.build());

				tv.setBackgroundColor(getResources().getColor(R.color.red));
				nav.setBackgroundColor(getResources().getColor(R.color.red));
				// A release finishes the screen after restoring the bar color, even when the
				// finger has moved off the view.
				finish();
				break;
			case MotionEvent.ACTION_MOVE:
				break;

			}
			return true;
		}
	};
}
