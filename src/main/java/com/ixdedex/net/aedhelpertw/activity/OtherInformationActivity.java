/*
 * Shows a two-column grid menu of seven information entries and opens the matching activity when
 * one is tapped, passing each one a "title" extra from string resources. The tapped position both
 * indexes imgText for the analytics label and picks the target in a switch, so the array order and
 * the switch cases must stay aligned. Sessions and taps are tracked with Flurry and Google
 * Analytics, and the title bar and back button close the screen.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.adapter.ListCABDadapter;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.Constants;

import java.util.ArrayList;
import java.util.List;

public class OtherInformationActivity  extends Activity {
	private EasyTracker easyTracker;

	GridView gridView;
	/**
	 * The index of each label is the grid position that the switch in onCreate maps to an
	 * activity, so a new entry also needs a new case.
	 */
	private String[] imgText = { "叫叫 CABD 步驟", 
			"AED 使用方式",
			"AED 資訊註冊",
			"AED 訓練資訊", 
			"免責聲明", 
			"關於我們",                                        
			"設定"
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_information);

		Button bt_back1=(Button)findViewById(R.id.bt_back1);

		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);
		Intent intent=getIntent();
		// Requires a "title" extra; an intent without extras makes getExtras() return null and
		// fails here.
		String title= intent.getExtras().getString("title");


		TextView tv1=(TextView) findViewById(R.id.tv_title);
		tv1.setText(title);

		// Each label is wrapped in a one-element array because ListCABDadapter takes a list of
		// String arrays.
		List<String[]> data = new ArrayList<String[]>();
		for(int idx = 0; idx < imgText.length; idx++){
			String[] arr = {imgText[idx]};
			data.add(arr);


		}

		ListCABDadapter adapter = new ListCABDadapter(this, R.layout.other_information_griditem, data);

		gridView = (GridView) findViewById(R.id.other_information_gridview);
		// With two columns the seven entries fill four rows, and the last row holds only the
		// settings entry.
		gridView.setNumColumns(2);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				// Tapping position 6 sends the label "Other info - others 6 - 設定".
				easyTracker.send(MapBuilder
						.createEvent("ui_action",     // Event category (required)
								"button_press",  // Event action (required)
								"Other info - others " + position+" - "+imgText[position],   // Event label
								null)            // Event value
								.build()
								);

				// There is no default case, so a position outside 0 to 6 only sends the analytics
				// event.
				switch(position){

				case 0:
					goToStepActivity();
					break;
				case 1:
					goToUsageActivity();
					break;
				case 2:
					goToRegisterActivity();
					break;
				case 3:
					goToTrainingInfoListActivity();
					break;
				case 4:
					goToDisclaimActivity();
					break;
				case 5:
					aboutActivity();
					break;
				case 6:
					goToSettingActivity();
					break;


				}
			} });

	}

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);

		// Get tracker.
		easyTracker = EasyTracker.getInstance(this);

		// Start activity.
		easyTracker.activityStart(this); 
		// If the default uncaught handler is Google Analytics' ExceptionReporter, its parser is
		// swapped for AnalyticsExceptionParser; any other handler is left as is.
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (myHandler instanceof ExceptionReporter) { 
			ExceptionReporter myReporter = (ExceptionReporter) myHandler;
			myReporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);

		// Stop activity.
		easyTracker.activityStop(this); 
	}

	@Override
	protected void onResume() {
		super.onResume();      
	}


	/**
	 * Press turns the title and nav bar half-opaque; release logs an event, restores red and
	 * finishes the activity.
	 */
	View.OnTouchListener titleTouchListner=new View.OnTouchListener(){


		@Override
		public boolean onTouch(View v, MotionEvent event) {

			TextView textView =(TextView) findViewById(R.id.tv_title);
			LinearLayout nav1=(LinearLayout)findViewById(R.id.nav1);

			// Masking removes pointer-index bits so only the first finger's down and up events
			// match.
			switch (event.getAction() & MotionEvent.ACTION_MASK) { // 判斷觸碰事件
			case MotionEvent.ACTION_DOWN: // 觸碰螢幕
				textView.setBackgroundColor(getResources().getColor(R.color.whiteHalfOpacity));
				nav1.setBackgroundColor(getResources().getColor(R.color.whiteHalfOpacity));
				break;

			case MotionEvent.ACTION_UP: // 離開螢幕
				easyTracker.send(MapBuilder
						.createEvent("ui_action",     // Event category (required)
								"button_press",  // Event action (required)
								"Other info - title",   // Event label
								null)            // Event value
								.build()
								
								);
				textView.setBackgroundColor(getResources().getColor(R.color.red));
				nav1.setBackgroundColor(getResources().getColor(R.color.red));
				finish();

				break;
			}
			// Consuming every event keeps the gesture coming to this view until the finger lifts.
			return true;
		}


	};

	protected void aboutActivity() {
		Intent intent = new Intent(this,AboutActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle6));
		intent.putExtras(bundle);
		startActivity(intent);

	}


	/**
	 * When true, the next changeBackground call sets p005 and flips it to false; when false it
	 * sets p003 and flips it back.
	 */
	boolean backgroundStatus=true;
	private void changeBackground(){

		LinearLayout linearLayoutCABD=(LinearLayout)findViewById(R.id.linearLayoutOtherInformation);

		if(backgroundStatus==true){

			linearLayoutCABD.setBackgroundResource(R.drawable.p005);
			backgroundStatus=false;
		}else{

			linearLayoutCABD.setBackgroundResource(R.drawable.p003);
			backgroundStatus=true;
		}
	}



	private void goToStepActivity(){
		Intent intent = new Intent(this,StepActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle1));
		intent.putExtras(bundle);

		startActivity(intent);	

	}

	private void goToUsageActivity(){
		Intent intent = new Intent(this,UsageActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle2));
		intent.putExtras(bundle);
		startActivity(intent);	

	}

	private void goToSettingActivity(){
		// Sends the title extra that NewSettingsActivity reads in initComponent, where an intent
		// without extras would fail.
		Intent intent = new Intent(this,NewSettingsActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle7));
		intent.putExtras(bundle);
		startActivity(intent);	

	}

	private void goToDisclaimActivity(){
		Intent intent = new Intent(this,DisclaimActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle5));
		intent.putExtras(bundle);
		startActivity(intent);	
	}

	private void goToRegisterActivity(){
		Intent intent = new Intent(this,RegisterActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle3));
		intent.putExtras(bundle);

		startActivity(intent);	
	}
	private void goToZoomActivity(){
		Intent intent = new Intent(this,Zoom3Activity.class);

		startActivity(intent);	
	}

	private void goToZoom2Activity(){
		Intent intent = new Intent(this,Zoom2Activity.class);
		startActivity(intent);	
	}


	private void goToTrainingInfoListActivity(){


		Intent intent = new Intent(this,TrainingInfoListActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("title",getString(R.string.otherInfomationTitle4));
		intent.putExtras(bundle);

		startActivity(intent);	
	}


}
