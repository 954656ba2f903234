/*
 * Lists AED news entries loaded through a local DAO and opens the tapped entry's URL in
 * TrainingInfoWebViewActivity. onCreate reads the caller's extras, wires the header and fills list
 * once. onResume rebuilds the adapter from that list each time the screen returns, and a row tap
 * uses the row position to pick the matching entry. onStart and onStop bracket a Flurry session
 * and Google Analytics tracking, and the same tracker logs header and row taps.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.adapter.ListNewsAdapter;
import com.ixdedex.net.aedhelpertw.model.AEDNews;
import com.ixdedex.net.aedhelpertw.tool.AEDNewsDAO;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.Constants;

import java.util.ArrayList;
import java.util.List;

public class TrainingInfoListActivity  extends Activity {
	/**
	 * Starts empty and is replaced in onCreate by the query result. The adapter and onListClick
	 * both read this same list, so row positions line up with list indexes.
	 */
	List<AEDNews> list = new ArrayList<AEDNews>();
	/**
	 * Taken from the "lat" and "lng" extras; Bundle.getDouble gives 0.0 for a missing key.
	 */
	double current_lat,current_lng;
	
	private EasyTracker easyTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		current_lat = b.getDouble("lat");
		current_lng = b.getDouble("lng");
		setContentView(R.layout.activity_traininginfolist);
		
		initComponent();

        // Runs after setContentView and before onResume, so list is filled by the time
        // displayResultList builds the adapter.
        openAndQueryDatabase();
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
		 // A new adapter is set on every resume, so returning from the web view rebinds the list.
		 displayResultList();
	}
	

	View.OnTouchListener titleTouchListner = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv = (TextView) findViewById(R.id.tv_title);
			LinearLayout ll = (LinearLayout)findViewById(R.id.nav1);
			// Masking keeps only the action bits. ACTION_DOWN highlights the header, and ACTION_UP
			// logs the press, restores red and finishes. Returning true keeps the gesture's later
			// events coming here.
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
						"Training - title", // Event label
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
	
	private void displayResultList() {
		ListNewsAdapter adapter = new ListNewsAdapter(this, R.layout.news_listitem,list);
		ListView lv = (ListView) findViewById(R.id.listView2);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int nPosition,
					long id) {
				onListClick(v, nPosition);
			}
		});
	}
	
	private void onListClick(View v, int position) {
		easyTracker.send(MapBuilder.createEvent("ui_action", // Event
																// category
																// (required)
				"button_press", // Event action (required)
				"Training - list item", // Event label
				null) // Event value
				.build());
		// The click position indexes list directly; for example, tapping the third row gives
		// position 2 and list.get(2).
		AEDNews aed = list.get(position);
		String url = aed.url;

		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		// TrainingInfoWebViewActivity reads "url" for the page and "title" for its header, so the
		// next screen's header shows the back label.
		bundle.putString("title", getString(R.string.back));
		it.putExtras(bundle);
		it.setClass(this, TrainingInfoWebViewActivity.class);
		startActivity(it);
	}
	
	// open database and query
	private void openAndQueryDatabase() {
	        
		AEDNewsDAO aedNewsDAO = new AEDNewsDAO(getApplicationContext());
		list = aedNewsDAO.queryAEDNews();
	}

	private void initComponent() {
		Button bt_back1 = (Button) findViewById(R.id.bt_back1);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);
		
		String title = getIntent().getExtras().getString("title");
		TextView tv1 = (TextView) findViewById(R.id.tv_title);
		tv1.setText(title);
	}

}
