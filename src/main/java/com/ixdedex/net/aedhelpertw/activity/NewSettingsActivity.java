/*
 * Shows the settings screen, built from a preference XML under a custom title bar, and fetches AED
 * location and news updates from a web service on demand. Tapping the manual-update preference
 * starts two AsyncTasks. Their background work calls the static updateNews and updateDb methods,
 * which need only a Context. Each update posts the last stored update time with a token, parses
 * the JSON array reply into model objects, bulk-inserts them through a DAO and then saves a new
 * timestamp in preferences. Every preference change is sent to analytics, and some changes also
 * start or stop BackgroundService or set proxy system properties.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.model.AEDNews;
import com.ixdedex.net.aedhelpertw.tool.AEDDetailDAO;
import com.ixdedex.net.aedhelpertw.tool.AEDNewsDAO;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.BackgroundService;
import com.ixdedex.net.aedhelpertw.tool.ConnectServer;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is registered as a preference change listener only between onResume and onPause, so
 * changes are handled only while this screen is in the foreground.
 */
public class NewSettingsActivity   extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * findPreference looks preferences up by these keys, so they must match the keys declared in
	 * R.xml.preferences; initComponent calls a method on the manual-update lookup without a null
	 * check.
	 */
	public static final String KEY_PREF_PROXY="PREF_SET_PROXY";	
	public static final String PREF_PROXY_HOST="PREF_PROXY_HOST";
	public static final String PREF_PROXY_PORT="PREF_PROXY_PORT";
	public static final String KEY_PREF_MANUAL_UPDATE="PREF_MANUAL_UPDATE";
	public static final String KEY_PREF_UPDATE_IN_BACKGROUND="PREF_AUTO_UPDATE";	

	/**
	 * Assigned in onStart and read by the touch and preference listeners, which only fire after
	 * onStart has run.
	 */
	private EasyTracker easyTracker;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Because a custom layout replaces the default one, it must hold a ListView with the id
		// android.R.id.list for the preferences to appear.
		setContentView(R.layout.new_settings_layout);
		initComponent();
		// Runs after initComponent so the manual-update preference shows the last data update time
		// as soon as the screen opens.
		changePreferenceSummary();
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
		// swapped so crash reports are described by AnalyticsExceptionParser; any other handler is
		// left alone.
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (myHandler instanceof ExceptionReporter) { 
			ExceptionReporter myReporter = (ExceptionReporter) myHandler;
			myReporter.setExceptionParser(new AnalyticsExceptionParser());
		}


	}

	/**
	 * Created fresh in each onResume and shared by both update tasks; it is null until the first
	 * onResume.
	 */
	ProgressDialog waitDialog = null;

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);

		// Stop activity.
		easyTracker.activityStop(this); 
	}

	private void initComponent() {

		Button bt_back1=(Button)findViewById(R.id.bt_back1);

		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);

		Intent intent=getIntent();
		// Requires a "title" extra; getExtras() returns null when the intent carries no extras, so
		// a launch without a bundle fails here.
		String title= intent.getExtras().getString("title");

		TextView tv1=(TextView) findViewById(R.id.tv_title);
		tv1.setText(title);

		Preference button = findPreference(KEY_PREF_MANUAL_UPDATE);

		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Both tasks show the same dialog, but only UpdateDbTask hides it and refreshes
				// the summary when it finishes.
				new UpdateNewsTask().execute("");			
				new UpdateDbTask().execute("");

				return true;
			}

		});

	} 

	/**
	 * Shared by the title text and the back button: pressing gives a half-opaque look, and lifting
	 * logs an event, restores red and closes the screen.
	 */
	View.OnTouchListener titleTouchListner=new View.OnTouchListener(){


		@Override
		public boolean onTouch(View v, MotionEvent event) {


			TextView textView =(TextView) findViewById(R.id.tv_title);
			LinearLayout nav1=(LinearLayout)findViewById(R.id.nav1);

			// Masking drops the pointer-index bits, so only the first finger's down and up events
			// match the cases below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) { // 判斷觸碰事件
			case MotionEvent.ACTION_DOWN: // 觸碰螢幕
				textView.setBackgroundColor(getResources().getColor(R.color.whiteHalfOpacity));
				nav1.setBackgroundColor(getResources().getColor(R.color.whiteHalfOpacity));
				break;

			case MotionEvent.ACTION_UP: // 離開螢幕
				easyTracker.send(MapBuilder
						.createEvent("ui_action",     // Event category (required)
								"button_press",  // Event action (required)
								"Settings - Title",   // Event label
								null)            // Event value
								.build()
								);
				textView.setBackgroundColor(getResources().getColor(R.color.red));
				nav1.setBackgroundColor(getResources().getColor(R.color.red));
				finish();

				break;
			}
			// Returning true consumes every event, which keeps this view receiving the gesture
			// until ACTION_UP arrives.
			return true;
		}


	};

	/**
	 * Reads the stored data update time (format yyyyMMddHHmmss) and shows it, shifted by eight
	 * hours, as the manual-update summary; if parsing fails the summary is left unchanged.
	 */
	private void changePreferenceSummary() {
		PreferencesHelper pfh=new PreferencesHelper(this.getApplicationContext());


		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeString=pfh.loadPreferencesLastUpdateTime();

		try {
			Date strDate = formatter.parse(timeString);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(strDate);
			// Adds back the eight hours that updateDb subtracts before saving, so the summary
			// shows the device clock at save time: saved at 14:30:00, stored as 06:30:00, shown as
			// 14:30:00.
			calendar.add(Calendar.HOUR, 8);	
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Preference editTextPref = findPreference(KEY_PREF_MANUAL_UPDATE);
			editTextPref.setSummary(formatter2.format(calendar.getTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}




	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {



		// An absent auto-update value counts as true, which starts the service.
		if(key.equals(KEY_PREF_UPDATE_IN_BACKGROUND)){
			Preference connectionPref = findPreference(key);
			boolean checked=sharedPreferences.getBoolean(key,true);
			if(checked==true){
				Intent intentService = new Intent(this,BackgroundService.class);
				startService(intentService);
			}else{
				Intent intentService = new Intent(this,BackgroundService.class);
				stopService(intentService);
			}


		}else if(key.equals(KEY_PREF_PROXY)){
			Preference connectionPref = findPreference(key);
		}else if(key.equals(PREF_PROXY_HOST)){
			Preference connectionPref = findPreference(key);
			String proxyHostString=sharedPreferences.getString(key, "");
			// Sets the process-wide http.proxyHost property read by Java's standard HTTP stack; an
			// empty value is written as is.
			System.setProperty("http.proxyHost", proxyHostString);

		}else if(key.equals(PREF_PROXY_PORT)){
			Preference connectionPref = findPreference(key);;
			String proxyPortString=sharedPreferences.getString(key, "");				            
			System.setProperty("http.proxyPort", proxyPortString);  


		}else if(key.equals(KEY_PREF_MANUAL_UPDATE)){
			Preference connectionPref = findPreference(key);
			boolean checked=sharedPreferences.getBoolean(key,false);


		}

		/*
		 * other event 
		 */
		Preference connectionPref = findPreference(key);
		// Stays false for non-boolean values, so a host or port change is logged as "Switch to
		// false".
		boolean checked=false;
		try {
			checked=sharedPreferences.getBoolean(key,false);
		} catch (ClassCastException e) {
			// non-boolean preference, such as the proxy host or port
		}
		// Every change reaches this point, handled above or not, and produces one analytics event
		// whose label carries the key.
		easyTracker.send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						"button_press", // Event action (required)
						"Settings - "+key+" Switch to "+checked , // Event label
						null)            // Event value
						.build());	

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is built on each resume; onPause dismisses the current one.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.handling));
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		waitDialog.dismiss();
		// Pairs with the registration in onResume so no callbacks arrive while the screen is
		// paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}



	/**
	 * Its count of stored news is discarded and its onPostExecute does nothing, so it neither
	 * hides the dialog nor shows a message.
	 */
	private class UpdateNewsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			waitDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			updateNews(NewSettingsActivity.this.getApplicationContext());
			return null;
		}



		@Override
		protected void onPostExecute(String result) {


		}
	}

	/**
	 * Returns the toast text for a non-zero count and null otherwise, so the user hears only when
	 * new AEDs arrived.
	 */
	private class UpdateDbTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			waitDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			int count = updateDb(NewSettingsActivity.this.getApplicationContext());
			// With a count of 12 the text is the update string, then "[12]", then the updateSize
			// string.
			return count > 0 ? getString(R.string.update)+"["+count+"]"+getString(R.string.updateSize) : null;
		}



		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				Toast.makeText(NewSettingsActivity.this, result, Toast.LENGTH_SHORT).show();
			// Refreshing the summary here shows the timestamp updateDb has just saved.
			if(waitDialog!=null){
				changePreferenceSummary();
				waitDialog.hide();
			}
		}
	}


	/** Stores the news newer than the last news update; returns how many. */
	public static int updateNews(Context context) {
		// Any exception inside, from network, parsing or the DAO, ends in a return of 0.
		try {
			PreferencesHelper pfh=new PreferencesHelper(context);

			String url = "http://defib-service.example/api/DownloadAedNews";

			// The stored news time goes out as lastModifyDate; it is advanced only when at least
			// one item is stored, so an empty or failed reply leaves it for the next attempt.
			HttpPost post=initPost(url,pfh.loadPreferencesLastUpdateNewsTime());
			String  data = downloadData(url,post);


			if(data!=null && data.length()>0){
				List aedList=parseNewsIntoList(data);

				if(aedList!=null && aedList.size()>0){
					AEDNewsDAO aedNewsDAO = new AEDNewsDAO(context);


					//insert into the local store
					aedNewsDAO.insertAEDNewsList(aedList);

					Calendar calendar = Calendar.getInstance();
					// The current time minus eight hours is saved, matching the shift in updateDb:
					// 14:30:00 on the device is stored as 06:30:00.
					calendar.add(Calendar.HOUR, -8);	
					Date now=calendar.getTime();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					String nowDateStr=formatter.format(now);
					//update sharepreference

					pfh.setPreferencesLastUpdateNewsTime(nowDateStr);
					// The count is that of parsed items handed to the DAO.
					return aedList.size();



				}

			}
			return 0;
		} catch (Exception e) {
			// No-op
			return 0;
		}
	}

	/** Stores the AEDs newer than the last data update; returns how many. */
	public static int updateDb(Context context) {
		// Like updateNews, any exception in here yields 0 and the stored update time stays as it
		// was.
		try {
			PreferencesHelper pfh=new PreferencesHelper(context);

			Log.d("AED - Brightleaf",pfh.loadPreferencesLastUpdateTime()+" UpdateDbTask BackgroundService start");

			String url = "http://defib-service.example/api/DownloadAedData";

			// The last data update time is read three times here, for the request and both log
			// lines.
			HttpPost post=initPost(url,pfh.loadPreferencesLastUpdateTime());
			Log.d("AED - Brightleaf",pfh.loadPreferencesLastUpdateTime()+" UpdateDbTask BackgroundService result");

			String  data = downloadData(url,post);
			if(data!=null && data.length()>0){
				List aedList=parseIntoList(data);

				if(aedList!=null && aedList.size()>0){
					AEDDetailDAO aedDetailDAO = new AEDDetailDAO(context);


					//insert into the local store
					aedDetailDAO.insertBatchAED(aedList);

					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.HOUR, -8);	
					Date now=calendar.getTime();
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					String nowDateStr=formatter.format(now);
					//update sharepreference

					pfh.setPreferencesLastUpdateTime(nowDateStr);
					return aedList.size();

				}

			}
			return 0;
		} catch (Exception e) {
			// No-op
			return 0;
		}
	}

	/**
	 * Returns "" when postURL throws, which callers treat the same as an empty reply.
	 */
	static String downloadData(String url,HttpPost post) {

		String responseString ="";
		try {

			responseString = ConnectServer.postURL(url,post);

			Log.d("AED - Brightleaf", "BackgroundService result="+responseString);


		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}

		return responseString;
	}


	/**
	 * Every listed key must be present with the expected type; one bad field in any element throws
	 * JSONException, and the list is cleared so the whole reply is dropped and an empty list is
	 * returned.
	 */
	static List parseIntoList(String responseString) {
		List<AEDModel> aedList = new ArrayList<AEDModel>();

		try {
			JSONArray aedJsonAarray = new JSONArray(responseString);
			for (int i = 0; i < aedJsonAarray.length(); i++) {

				AEDModel aed = new AEDModel();

				JSONObject jsonObject = aedJsonAarray.getJSONObject(i);

				aed.id = jsonObject.getInt("id");
				aed.aedId = jsonObject.getInt("aedId");
				aed.placeName = jsonObject.getString("placeName");
				aed.placeLat = jsonObject.getDouble("placeLat");
				aed.placeLng = jsonObject.getDouble("placeLng");
				aed.placeAddress = jsonObject.getString("placeAddress");
				aed.placeCategory = jsonObject.getString("placeCategory");
				aed.website = jsonObject.getString("website");
				aed.placeDesc = jsonObject.getString("placeDesc");
				aed.placePicUrl = jsonObject.getString("placePicUrl");

				aed.locationName = jsonObject.getString("locationName");
				aed.locationLat = jsonObject.getDouble("locationLat");

				aed.locationLng = jsonObject.getDouble("locationLng");
				aed.locationDesc = jsonObject.getString("locationDesc");
				aed.locationOpen = jsonObject.getBoolean("locationOpen");
				aed.locationTime = jsonObject.getString("locationTime");
				aed.locationPicUrl = jsonObject.getString("locationPicUrl");


				aed.source = jsonObject.getInt("source");
				aed.verify =jsonObject.getBoolean("verify");
				aed.modifyDate = jsonObject.getString("modifyDate");
				aed.isActive=jsonObject.getBoolean("isActive");

				aedList.add(aed);
			}

			return aedList;
		} catch (JSONException e) {
			Log.e("AED - Brightleaf", "Cannot process JSON results", e);
			aedList.clear();
		}

		return aedList;

	}



	/**
	 * Builds a form-encoded POST carrying lastModifyDate and Token; if encoding fails the request
	 * is sent without a body.
	 */
	static HttpPost initPost(String url,String lastUpdate) {
		HttpPost post = new HttpPost(url);

		// Add all parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastModifyDate", lastUpdate));
		
		params.add(new BasicNameValuePair("Token", Constants.TOKEN));

		try {
			// Encode parameters as a form entity
			post.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return post;
	}


	/**
	 * Returns an empty list for a null or empty reply without parsing, and clears the list on any
	 * JSON error, so a partial batch is never returned.
	 */
	static List parseNewsIntoList(String responseString) {
		List<AEDNews> aedNewsList = new ArrayList<AEDNews>();

		try {
			if (responseString != null && responseString.length() != 0) {
				JSONArray aedJsonAarray = new JSONArray(responseString);
				for (int i = 0; i < aedJsonAarray.length(); i++) {

					AEDNews aedNews = new AEDNews();

					JSONObject jsonObject = aedJsonAarray.getJSONObject(i);

					aedNews.aedNewsId = jsonObject.getInt("aedNewsId");
					aedNews.title = jsonObject.getString("title");
					aedNews.url = jsonObject.getString("url");
					aedNews.source = jsonObject.getString("source");
					aedNews.postDate = jsonObject.getString("postDate");
					aedNews.modifyNewsDate = jsonObject.getString("modifyNewsDate");

					aedNews.sort = jsonObject.getInt("sort");


					aedNewsList.add(aedNews);
				}
			}

		} catch (JSONException e) {
			Log.e("AED - Brightleaf", "Cannot process JSON results", e);
			aedNewsList.clear();
		}

		return aedNewsList;

	}
}
