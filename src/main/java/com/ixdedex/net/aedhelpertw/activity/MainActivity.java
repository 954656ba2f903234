/*
 * Runs the main screen: it finds the device position, makes sure the bundled SQLite database is on
 * disk, looks up active AED rows in a small box around a point, marks them on the map and builds
 * three tabs from the nearest results. The point is the last known GPS or network fix held in
 * location; when there is none, the user picks one in SelectMapActivity and onActivityResult runs
 * the same lookup on the returned lat and lng. Each lookup fills mapList and list_Data before
 * setViewComponent reads them. Location updates run only between onResume and onPause.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.AppConfigDAO;
import com.ixdedex.net.aedhelpertw.tool.BackgroundService;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.DBHelper;
import com.ixdedex.net.aedhelpertw.tool.PreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tab host activity that is also the map's tap listener and the location listener, so all its
 * callbacks act on the same map, location and tab state.
 */
public class MainActivity extends TabActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
		LocationListener {
	public static final String PREF_AUTO_UPDATE = "PREF_AUTO_UPDATE";
	/**
	 * Map taken from the layout's fragment; the query methods add markers to it, and its camera
	 * moves whenever a position becomes known.
	 */
	private GoogleMap map;
	/**
	 * Last known fix from the chosen provider; it stays null until one exists, and the query, tab
	 * and picker steps branch on that.
	 */
	private Location location = null;
	private LocationManager lms;
	/**
	 * Provider that onResume registers for updates; locationServiceInitial switches it to GPS when
	 * GPS is enabled, otherwise to network.
	 */
	private String Provider = "network";
	private Boolean networkStatus = false;
	private Boolean locationStatus = false;
	/**
	 * Default path only; setInitialDB replaces it with the parent folder of
	 * getDatabasePath(DB_NAME) plus a slash before any file work.
	 */
	private String DB_PATH = "/data/data/com.ixdedex.net.aedhelpertw/databases/";
	/**
	 * The same name serves as the asset to copy and as the file written under DB_PATH.
	 */
	private String DB_NAME = "database.db";
	private String tableName = DBHelper.tableName;
	private SQLiteDatabase newDB;
	
	/**
	 * Keys are the distance in whole meters, an underscore and aedId, so two AEDs at the same
	 * distance keep separate entries; TreeMap orders them as strings, so "1200_4" comes before
	 * "300_9", which is why the entries are re-sorted by distance afterwards.
	 */
	private Map<String, AEDModel> mapList = new TreeMap<String, AEDModel>();
	/**
	 * Entries sorted nearest first; setViewComponent takes the first two for the two AED tabs.
	 */
	private List<Map.Entry<String, AEDModel>> list_Data;
	/**
	 * Filled only by the deprecated full-table query.
	 */
	private List<Map.Entry<String, AEDModel>> total_list_Data;
	private EasyTracker easyTracker;
	// Fallback position used when no location is known
	double lat = 25.054, lng = 121.531;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);
		map.setOnMapClickListener(this);
		map.setOnMapLongClickListener(this);
		uiInitial();
		// Runs before the lookup so location already holds the last known fix when
		// checkLocationAndLoadPlace checks it.
		setLocation();
		// The database file has to exist before any query opens it.
		setInitialDB();
        // Loads markers and tabs only when a fix was found; otherwise the picker opened at the end
        // supplies a point.
        checkLocationAndLoadPlace();
        setTabDefault();
		loadBackgroundService();
		// Last step: with no fix, opens SelectMapActivity, whose result triggers the lookup in
		// onActivityResult.
		setLocationWithout();
		
	}

	private void uiInitial() {
		// First image button opens OtherInformationActivity with the step title string as its
		// "title" extra.
		ImageView ibBack = (ImageView) findViewById(R.id.button1);
		ibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// easyTracker is assigned in onStart, which runs before the user can tap either
				// button.
				easyTracker.send(MapBuilder
						.createEvent("ui_action", "button_press",
								"Main others", null).build());
				Bundle bundle = new Bundle();
				bundle.putString("title", MainActivity.this.getString(R.string.cabd_step));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this,OtherInformationActivity.class);
				startActivity(intent);
			}
		});
		// Second image button logs an event and then places an emergency call.
		ImageView btn = (ImageView) findViewById(R.id.button2);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker
						.send(MapBuilder.createEvent("ui_action",
								"button_press", "Main Callout", null)
								.build());
				callout(getApplicationContext());
			}
		});
	
	}

	/**
	 * ACTION_CALL dials the number at once rather than opening the dialer; the new-task flag is
	 * needed because the call is started from the application context, not from the activity.
	 */
	private void callout(Context context) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + "119"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure to start the call, such as a missing call permission or no handler, is
			// only logged, and the screen stays as it is.
			Log.e("AED - Ixdedex", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the location service and, when at least one of GPS or network is on, fills location
	 * and Provider through locationServiceInitial; with both off it shows the not-connected dialog
	 * instead.
	 */
	private void setLocation() {
		lms = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		if (!lms.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showAlertDialog(getString(R.string.notConnected));
		} else {
			locationStatus = true;
			locationServiceInitial();
		}
	}
	
	/**
	 * With no fix, shows a short toast and lets the user choose a point on a map instead.
	 */
	private void setLocationWithout() {
		if (location == null) {
			Toast.makeText(getApplicationContext(), 
					(getString(R.string.locateFailed)+" \n"+getString(R.string.selectMap)), 
					Toast.LENGTH_SHORT).show();
			selectMap();
		}
	}

	
	private void selectMap() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SelectMapActivity.class);
		// Request code 2 is the one onActivityResult checks before reading the picked point.
		startActivityForResult(intent, 2);
	}
	
	
	/**
	 * Handles the picker result: the returned lat and lng replace the field values, the box query
	 * runs around them, the tabs are rebuilt and the camera moves to the point at zoom 15.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==2) {
			// When the picker closes without extras, nothing is reloaded and lat and lng keep
			// their previous values.
			if(data !=null && data.getExtras()!=null){
			lat = data.getExtras().getDouble("lat");
		    lng = data.getExtras().getDouble("lng");
		    openAndQueryDatabasewithNoLocation();
			setViewComponent();
			if (map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						lat, lng), 15));
			}
		}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Registers for updates at most every 30000 ms and 100 m on the current Provider; lms was set
	 * in setLocation during onCreate, which runs before the first onResume.
	 */
	protected void onResume() {
		super.onResume();
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lms.requestLocationUpdates(Provider, 30000, 100, this);
		} else {
			locationStatus = false;
		}
	}

	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so no updates arrive while the activity is
		// paused.
		lms.removeUpdates(this);
	}

	/**
	 * Makes sure the shipped database sits in the app's database folder before any query runs,
	 * copying it from the assets when the check below calls for it.
	 */
	void setInitialDB() {
		new DBHelper(getApplicationContext());
		// Replaces the hardcoded default with the folder the platform actually uses for this app's
		// databases.
		DB_PATH = getDatabasePath(DB_NAME).getParent() + "/";
		File dbFile = new File(DB_PATH + DB_NAME);
		// copy again when an earlier copy failed and left a database without the shipped data
		if (!dbFile.exists() || "".equals(new AppConfigDAO(this).queryAppValue("lastModifyDate"))) {
			// Creates the folder when it is absent; mkdir makes only the last level, so its parent
			// has to exist already.
			File localDB = new File(DB_PATH);
			if (!localDB.exists()) {
				File f = new File(DB_PATH);
				f.mkdir();
			}
			try (InputStream is = getBaseContext().getAssets().open(DB_NAME);
					OutputStream os = new FileOutputStream(DB_PATH + DB_NAME)) {
				// Copies the asset in 1024-byte chunks until read returns 0 or -1;
				// try-with-resources closes both streams even when a write fails.
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// Removes a partly written file so the next start finds it missing and copies
				// again.
				dbFile.delete();
			}
		}
	}

	private void checkLocationAndLoadPlace() {
		if (location != null) {
			openAndQuerySimpleDatabase();
			setViewComponent();
		}
	}
	
	/**
	 * Opens on the first tab, the nearest AED in the order built by setViewComponent.
	 */
	private void setTabDefault() {
		 getTabHost().setCurrentTab(0);
	}

	/**
	 * Rebuilds all three tabs from scratch: nearest AED, second nearest AED, and a list of other
	 * places around the current point.
	 */
	private void setViewComponent() {
		TabHost tabHost = getTabHost();
		tabHost.clearAllTabs();
		Intent it = new Intent();
		AEDModel aed = new AEDModel();
		AEDModel aed2 = new AEDModel();
		// With fewer than two results, the missing tabs get an empty AEDModel rather than null, so
		// each tab activity receives an "aedModel" extra.
		if(list_Data != null && list_Data.size() > 0 ){
			Map.Entry<String, AEDModel> map =list_Data.get(0) ;
			aed = map.getValue();
		}
		if(list_Data != null && list_Data.size() > 1 ){
			Map.Entry<String, AEDModel> map =list_Data.get(1) ;
			aed2 = map.getValue();
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("aedModel", aed);
		it.putExtras(bundle);
		it.setClass(this, Case1Activity.class);
        TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
        spec.setIndicator(getString(R.string.tabName1), 
         getResources().getDrawable(R.drawable.ic_tab_mapdirection)); 
        spec.setContent(it);
        tabHost.addTab(spec);
        TextView tab1Text = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tab1Text.setTextSize(14);
        
        
		Bundle bundle1 = new Bundle();
		bundle1.putSerializable("aedModel", aed2);
		Intent it1 = new Intent();
		it1.putExtras(bundle1);
		it1.setClass(this,Case2Activity.class);
		spec = tabHost.newTabSpec("tab2");
        spec.setIndicator(getString(R.string.tabName2),
                getResources().getDrawable(R.drawable.ic_tab_mapdirection));
        spec.setContent(it1);
        tabHost.addTab(spec);
        TextView tab2Text = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tab2Text.setTextSize(14);
		
		
		Bundle bundle3 = new Bundle();
        // Local copies shadow the fields: the live fix wins, otherwise the picked point or the
        // fallback position goes to the list tab.
        double lat = this.lat, lng = this.lng;
        if (location != null) {
        	lat = location.getLatitude();
            lng = location.getLongitude();
		}
        bundle3.putDouble("lat", lat);
		bundle3.putDouble("lng", lng);
		Intent it2 = new Intent();
		it2.putExtras(bundle3);
		it2.setClass(this,OtherPlaceListActivity.class);
		spec = tabHost.newTabSpec("tab3");
        spec.setIndicator(getString(R.string.tabName3),
                getResources().getDrawable(R.drawable.ic_tab_mappaper));
        spec.setContent(it2);
        tabHost.addTab(spec);
        TextView tab3Text = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        tab3Text.setTextSize(14);
        
		// Tab height is 50 px times the screen density for densities 0.5, 1, 1.5, 2 and 2.5, e.g.
		// 75 px at 1.5; any other density keeps the layout's default height and padding.
		double heightDouble = 50.0;
        TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        // The content frame gets the same value as top padding so the tab content starts below the
        // tab strip.
        FrameLayout frameLayout = (FrameLayout) findViewById(android.R.id.tabcontent);
        
        for(int i = 0; i < tabWidget.getChildCount();i++) {
        	View v = tabWidget.getChildAt(i);
        	TextView tv = (TextView) v.findViewById(android.R.id.title);
        	// Only tab views that have a title text get the state background and the height
        	// change.
        	if (tv != null) {
        	v.setBackgroundResource(R.drawable.tab_states);
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (metrics.density == 1.0f) {
    			tabWidget.getChildAt(i).getLayoutParams().height = (int)heightDouble;
    			frameLayout.setPadding(frameLayout.getPaddingLeft(), (int)heightDouble, 
    					frameLayout.getPaddingRight(), frameLayout.getPaddingBottom());
    		}
    		else if (metrics.density == 2.0f) {
    			tabWidget.getChildAt(i).getLayoutParams().height = (int)(heightDouble*2);
    			frameLayout.setPadding(frameLayout.getPaddingLeft(), (int)(heightDouble*2), 
    					frameLayout.getPaddingRight(), frameLayout.getPaddingBottom());
    		}
    		else if(metrics.density == 1.5){
    			tabWidget.getChildAt(i).getLayoutParams().height = (int)(heightDouble*1.5);
    			frameLayout.setPadding(frameLayout.getPaddingLeft(), (int)(heightDouble*1.5), 
    					frameLayout.getPaddingRight(), frameLayout.getPaddingBottom());
    		}
    		else if(metrics.density == 0.5){
    			tabWidget.getChildAt(i).getLayoutParams().height = (int)(heightDouble*0.5);
    			frameLayout.setPadding(frameLayout.getPaddingLeft(), (int)(heightDouble*0.5), 
    					frameLayout.getPaddingRight(), frameLayout.getPaddingBottom());
    		}
    		else if(metrics.density == 2.5){
    			tabWidget.getChildAt(i).getLayoutParams().height = (int)(heightDouble*2.5);
    			frameLayout.setPadding(frameLayout.getPaddingLeft(), (int)(heightDouble*2.5), 
    					frameLayout.getPaddingRight(), frameLayout.getPaddingBottom());
    		}
        	}
        }
        
	}
	
	private void loadBackgroundService() {
		PreferencesHelper helper = new PreferencesHelper(
				getApplicationContext());
		boolean isTesting = false;
		if (isTesting) {
			// 網路環境設定(用於測試)----start
			String proxyHostString = "203.0.113.10";
			String proxyPortString = "8080";
			System.setProperty("http.proxyHost", proxyHostString);
			System.setProperty("http.proxyPort", proxyPortString);
			helper.setPreferencesproxyHost(proxyHostString);
			helper.setPreferencesproxyPort(proxyPortString);

			// 網路環境設定(用於測試)----end---------
			boolean isSetProxy = helper.loadPreferencesSetProxy();
			Log.d("AED - Ixdedex", "isSetProxy=" + isSetProxy);
			if (isSetProxy) {
				Log.d("AED - Ixdedex",
						"helper.loadPreferencesproxyHost()="
								+ helper.loadPreferencesproxyHost());
				System.setProperty("http.proxyHost",
						helper.loadPreferencesproxyHost());
				System.setProperty("http.proxyPort",
						helper.loadPreferencesproxyPort());
			} else {
				System.setProperty("http.proxyHost", "");
				System.setProperty("http.proxyPort", "");
			}
		}
		// The background service starts only when the auto-update preference is on; nothing in
		// this class stops it.
		boolean isAutoUpdate = helper.loadPreferencesAutoUpdate();
		if (isAutoUpdate) {
			Log.d("AED - Ixdedex", "isAutoUpdate=" + isAutoUpdate);
			Intent intent = new Intent(this, BackgroundService.class);
			startService(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Any tap on the small map opens the full MapActivity; the tapped point is not passed on.
	 */
	@Override
	public void onMapClick(LatLng point) {
		easyTracker.send(MapBuilder
				.createEvent("ui_action", "button_press",
						"Main Map", null).build());
		Intent intent = new Intent();
		intent.setClass(MainActivity.this,MapActivity.class);
		startActivity(intent);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		
	}

	
	/**
	 * Shows a message dialog and records in locationStatus that location is not available.
	 */
	private void showAlertDialog(String desc) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(desc);
		AlertDialog alert = alertDialogBuilder.create();
		alertDialogBuilder.setCancelable(true);
		alert.show();
		locationStatus = false;
	}
	
	/**
	 * The fix passed in is not used directly; locationServiceInitial reads the last known location
	 * again, which moves the camera but neither reruns the query nor rebuilds the tabs.
	 */
	@Override
	public void onLocationChanged(Location location) {
		locationServiceInitial();
	}

	@Override
	public void onProviderDisabled(String provider) {
		locationStatus = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
		locationStatus = true;
	}

	/**
	 * Status changes are handled the same way, by reading the last known fix again.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		locationServiceInitial();
	}

	/**
	 * Prefers GPS over network; the chosen provider is kept in Provider for the next onResume, and
	 * its last known fix replaces location, which may leave it null. The camera moves to the fix
	 * at zoom 15 only when both the fix and the map exist.
	 */
	private void locationServiceInitial() {
		lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // 取得系統定位服務
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // 如果GPS或網路定位開啟，更新位置
			Provider = LocationManager.GPS_PROVIDER;
			location = lms.getLastKnownLocation(Provider);
			if (location != null && map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						location.getLatitude(), location.getLongitude()), 15));
			}
		} else if (lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Provider = LocationManager.NETWORK_PROVIDER;
			location = lms.getLastKnownLocation(Provider);
			if (location != null && map != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						location.getLatitude(), location.getLongitude()), 15));
			}
		} else {
			showAlertDialog(getString(R.string.notConnected));
		}

	}

	/**
	 * Older variant that loads every row whose isActive is the text 'true', adds a marker for each
	 * and fills total_list_Data; it needs location and map to be non-null.
	 */
	@Deprecated
	private void openAndQueryDatabase() {
		try {
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			newDB = dbHelper.getWritableDatabase();
			Cursor c = newDB
					.rawQuery("SELECT * FROM " + tableName
							+ " where isActive = 'true'", null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						AEDModel aed = new AEDModel();
						aed.aedId = c.getInt((c.getColumnIndex("aedId")));
						aed.placeName = c.getString((c.getColumnIndex("placeName")));
						aed.placeLat = c.getDouble((c.getColumnIndex("placeLat")));
						aed.placeLng = c.getDouble((c.getColumnIndex("placeLng")));
						aed.placeAddress = c.getString((c.getColumnIndex("placeAddress")));
						aed.placeCategory = c.getString((c.getColumnIndex("placeCategory")));
						aed.website = c.getString((c.getColumnIndex("website")));
						aed.placeDesc = c.getString((c.getColumnIndex("placeDesc")))
								.replace("&nbsp;", "");
						aed.placePicUrl = c.getString((c.getColumnIndex("placePicUrl")));
						aed.locationName = c.getString((c.getColumnIndex("locationName")));
						aed.locationLat = c.getDouble((c.getColumnIndex("locationLat")));
						aed.locationLng = c.getDouble((c.getColumnIndex("locationLng")));
						aed.locationDesc = c.getString((c.getColumnIndex("locationDesc")))
								.replace("&nbsp;", "");
						aed.locationTime = c.getString((c.getColumnIndex("locationTime")));
						aed.locationPicUrl = c.getString((c.getColumnIndex("locationPicUrl")));
						float[] results = new float[1];
						Location.distanceBetween(
								location.getLatitude(),
								location.getLongitude(), aed.placeLat,
								aed.placeLng, results);
						map.addMarker(new MarkerOptions()
								.position(
										new LatLng(aed.placeLat, aed.placeLng))
								.title(aed.placeName + "-"
										+ aed.locationName)
								.snippet(aed.placeAddress)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.aedlogo)));
						aed.distance = results[0];
						mapList.put(((int) aed.distance) + "_" + aed.aedId,
								aed);
					} while (c.moveToNext());
					total_list_Data = new ArrayList<Map.Entry<String, AEDModel>>(mapList.entrySet());
					// 然後經由Collections.sort(List<T> list, Comparator
					// <? super T> c)
					// 對List進行排序
					Collections.sort(total_list_Data,
							new Comparator<Map.Entry<String, AEDModel>>() {
								public int compare(
										Map.Entry<String, AEDModel> o1,
										Map.Entry<String, AEDModel> o2) {
									AEDModel aed1 = o1.getValue();
									AEDModel aed2 = o2.getValue();
									double data1 = aed2.distance;
									double data2 = aed1.distance;
									return (int) ((data1 - data2) * 1000 * -1);
								}
							});
				}

			}
		} catch (SQLiteException se) {
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		} finally {
			if (newDB != null)
				newDB.close();
		}
	}


	/**
	 * Loads AEDs inside a box around the current fix, adds a marker for each and leaves list_Data
	 * sorted nearest first; location must be non-null, which checkLocationAndLoadPlace checks
	 * before calling.
	 */
	private void openAndQuerySimpleDatabase() {
		mapList = new TreeMap<String, AEDModel>();
		try {
			// The box spans 0.02 degrees of latitude and 0.04 of longitude each way; around
			// 25.054, 121.531 that is 25.034 to 25.074 and 121.491 to 121.571.
			double lat1 = location.getLatitude() - 0.02;
			double lat2 = location.getLatitude() + 0.02;
			double lng1 = location.getLongitude() - 0.04;
			double lng2 = location.getLongitude() + 0.04;
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			newDB = dbHelper.getWritableDatabase();
			// The placeholder names are swapped for the bound values by plain text replacement,
			// giving a condition appended after the isActive filter.
			String latlngQuery = " and  placeLat BETWEEN lat1 and lat2 and placeLng BETWEEN lng1 and lng2  ";
			latlngQuery =latlngQuery.replace("lat1", lat1+"");
			latlngQuery =latlngQuery.replace("lat2", lat2+"");
			latlngQuery =latlngQuery.replace("lng1", lng1+"");
			latlngQuery =latlngQuery.replace("lng2", lng2+"");
			// isActive is matched as the text 'True' or the number 1, so rows stored either way
			// count as active.
			Cursor c = newDB.rawQuery("SELECT * FROM " + tableName
							+ " where (isActive = 'True' or isActive = 1)"+latlngQuery, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						AEDModel aed = new AEDModel();
						aed.aedId = c.getInt((c.getColumnIndex("aedId")));
						aed.placeName = c.getString((c.getColumnIndex("placeName")));
						aed.placeLat = c.getDouble((c.getColumnIndex("placeLat")));
						aed.placeLng = c.getDouble((c.getColumnIndex("placeLng")));
						aed.placeAddress = c.getString((c.getColumnIndex("placeAddress")));
						aed.placeCategory = c.getString((c.getColumnIndex("placeCategory")));
						aed.website = c.getString((c.getColumnIndex("website")));
						aed.placeDesc = c.getString((c.getColumnIndex("placeDesc")));
						// Text fields that are null or hold the literal word null become empty
						// strings, and non-breaking space entities are stripped from the
						// descriptions.
						aed.placeDesc = aed.placeDesc==null?"":aed.placeDesc.replace("&nbsp;", "");
						aed.placeDesc = "null".equals(aed.placeDesc)?"":aed.placeDesc;
						aed.placePicUrl = c.getString((c.getColumnIndex("placePicUrl")));
						aed.locationName = c.getString((c.getColumnIndex("locationName")));
						aed.locationLat = c.getDouble((c.getColumnIndex("locationLat")));
						aed.locationLng = c.getDouble((c.getColumnIndex("locationLng")));
						aed.placePhone = c.getString((c.getColumnIndex("placePhone")));
						aed.placePhone = aed.placePhone==null?"":aed.placePhone;
						aed.placePhone = "null".equals(aed.placePhone)?"":aed.placePhone;
						aed.locationDesc = c.getString((c.getColumnIndex("locationDesc")));
						aed.locationDesc = aed.locationDesc==null?"":aed.locationDesc.replace("&nbsp;", "");
						aed.locationDesc = "null".equals(aed.locationDesc)?"":aed.locationDesc;
						aed.locationTime = c.getString((c.getColumnIndex("locationTime")));
						aed.locationPicUrl = c.getString((c.getColumnIndex("locationPicUrl")));
						// distanceBetween writes the distance in meters into results[0].
						float[] results = new float[1];
						Location.distanceBetween(
								location.getLatitude(),
								location.getLongitude(), aed.placeLat,
								aed.placeLng, results);
						aed.source = c.getInt((c.getColumnIndex("source")));
						MarkerOptions options = new MarkerOptions();
						// Source 1 gets the official icon with place and location in the title;
						// every other source gets the half-transparent folk icon and only the
						// place name.
						if(aed.source ==1) {
							options.position(new LatLng(aed.placeLat, aed.placeLng))
							.title(aed.placeName + "-"+ aed.locationName)
							.snippet(aed.placeAddress)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_offical));
						} else {
							options.position(new LatLng(aed.placeLat, aed.placeLng))
							.title(aed.placeName)
							.snippet(aed.placeAddress)
							.alpha(0.5f)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_folk));
						}
						map.addMarker(options);
						aed.distance = results[0];
						// Example key: 812.7 m and aedId 15 give "812_15", since the cast
						// truncates toward zero.
						mapList.put(((int) aed.distance) + "_" + aed.aedId,aed);
					} while (c.moveToNext());
					list_Data = new ArrayList<Map.Entry<String, AEDModel>>(mapList.entrySet());
					// The comparator returns (aed1.distance - aed2.distance) * 1000 cast to int,
					// giving ascending distance; 120.5 m against 80.25 m yields 40250, so the
					// farther one goes last, and gaps under 0.001 m count as equal.
					Collections.sort(list_Data,
							new Comparator<Map.Entry<String, AEDModel>>() {
								public int compare(
										Map.Entry<String, AEDModel> o1,
										Map.Entry<String, AEDModel> o2) {
									AEDModel aed1 = o1.getValue();
									AEDModel aed2 = o2.getValue();
									double data1 = aed2.distance;
									double data2 = aed1.distance;
									return (int) ((data1 - data2) * 1000 * -1);
								}
							});
				}

				// The cursor is closed here; the database is closed in finally even when the query
				// throws.
				c.close();
			}
		} catch (SQLiteException se) {
			// A SQLiteException is only logged, so callers go on to build the tabs from whatever
			// list_Data holds.
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		} finally {
			if (newDB != null)
				newDB.close();
		}
	}

	/**
	 * Starts the analytics sessions; easyTracker is assigned here, before any button or map tap
	 * can use it.
	 */
	@Override
	// Analytics trace overrides
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		// Get an Analytics tracker to report app starts & uncaught exceptions etc.
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		// Use the custom parser for reported uncaught exceptions.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
		Thread.getDefaultUncaughtExceptionHandler();
		// When the default uncaught-exception handler is the analytics reporter, it is given the
		// app's own parser for describing crashes.
		if (uncaughtExceptionHandler instanceof ExceptionReporter)
		{
		ExceptionReporter exceptionReporter = (ExceptionReporter)
		uncaughtExceptionHandler;
		exceptionReporter.setExceptionParser(new
				AnalyticsExceptionParser());
		}
	}

	/**
	 * Ends both analytics sessions opened in onStart.
	 */
	@Override
	// Analytics trace overrides
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		easyTracker.activityStop(this);
	}
	
	
	/**
	 * Same lookup as openAndQuerySimpleDatabase, but centred on the lat and lng fields, the picked
	 * point or the fallback, so it works while location is null.
	 */
	private void openAndQueryDatabasewithNoLocation() {
		mapList = new TreeMap<String, AEDModel>();
		try {
			double lat1 = this.lat - 0.02;
			double lat2 = this.lat + 0.02;
			double lng1 = this.lng - 0.04;
			double lng2 = this.lng + 0.04;
			DBHelper dbHelper = new DBHelper(getApplicationContext());
			newDB = dbHelper.getWritableDatabase();
			String latlngQuery = " and  placeLat BETWEEN lat1 and lat2 and placeLng BETWEEN lng1 and lng2  ";
			latlngQuery =latlngQuery.replace("lat1", lat1+"");
			latlngQuery =latlngQuery.replace("lat2", lat2+"");
			latlngQuery =latlngQuery.replace("lng1", lng1+"");
			latlngQuery =latlngQuery.replace("lng2", lng2+"");
			Cursor c = newDB.rawQuery("SELECT * FROM " + tableName
							+ " where (isActive = 'True' or isActive = 1)"+latlngQuery, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						AEDModel aed = new AEDModel();
						aed.aedId = c.getInt((c.getColumnIndex("aedId")));
						aed.placeName = c.getString((c.getColumnIndex("placeName")));
						aed.placeLat = c.getDouble((c.getColumnIndex("placeLat")));
						aed.placeLng = c.getDouble((c.getColumnIndex("placeLng")));
						aed.placeAddress = c.getString((c.getColumnIndex("placeAddress")));
						aed.placeCategory = c.getString((c.getColumnIndex("placeCategory")));
						aed.website = c.getString((c.getColumnIndex("website")));
						aed.placeDesc = c.getString((c.getColumnIndex("placeDesc")));
						aed.placeDesc = aed.placeDesc==null?"":aed.placeDesc.replace("&nbsp;", "");
						aed.placeDesc = "null".equals(aed.placeDesc)?"":aed.placeDesc;
						aed.placePicUrl = c.getString((c.getColumnIndex("placePicUrl")));
						aed.locationName = c.getString((c.getColumnIndex("locationName")));
						aed.locationLat = c.getDouble((c.getColumnIndex("locationLat")));
						aed.locationLng = c.getDouble((c.getColumnIndex("locationLng")));
						aed.placePhone = c.getString((c.getColumnIndex("placePhone")));
						aed.placePhone = aed.placePhone==null?"":aed.placePhone;
						aed.placePhone = "null".equals(aed.placePhone)?"":aed.placePhone;
						aed.locationDesc = c.getString((c.getColumnIndex("locationDesc")));
						aed.locationDesc = aed.locationDesc==null?"":aed.locationDesc.replace("&nbsp;", "");
						aed.locationDesc = "null".equals(aed.locationDesc)?"":aed.locationDesc;
						aed.locationTime = c.getString((c.getColumnIndex("locationTime")));
						aed.locationPicUrl = c.getString((c.getColumnIndex("locationPicUrl")));
						float[] results = new float[1];
						// Distances are measured from the picked point, so the tab order reflects
						// nearness to that point rather than to the device.
						Location.distanceBetween(this.lat, this.lng, aed.placeLat,
								aed.placeLng, results);
						aed.source = c.getInt((c.getColumnIndex("source")));
						MarkerOptions options = new MarkerOptions();
						if(aed.source ==1) {
							options.position(new LatLng(aed.placeLat, aed.placeLng))
							.title(aed.placeName + "-"+ aed.locationName)
							.snippet(aed.placeAddress)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_offical));
						} else {
							options.position(new LatLng(aed.placeLat, aed.placeLng))
							.title(aed.placeName)
							.snippet(aed.placeAddress)
							.alpha(0.5f)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_folk));
						}
						map.addMarker(options);
						aed.distance = results[0];
						mapList.put(((int) aed.distance) + "_" + aed.aedId,aed);
					} while (c.moveToNext());
					// Same ascending-distance sort as in the fix-based query.
					list_Data = new ArrayList<Map.Entry<String, AEDModel>>(mapList.entrySet());
					Collections.sort(list_Data,
							new Comparator<Map.Entry<String, AEDModel>>() {
								public int compare(
										Map.Entry<String, AEDModel> o1,
										Map.Entry<String, AEDModel> o2) {
									AEDModel aed1 = o1.getValue();
									AEDModel aed2 = o2.getValue();
									double data1 = aed2.distance;
									double data2 = aed1.distance;
									return (int) ((data1 - data2) * 1000 * -1);
								}
							});
				}

				c.close();
			}
		} catch (SQLiteException se) {
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		} finally {
			if (newDB != null)
				newDB.close();
		}
	}
}
