/*
 * Lists active AED records inside a small box around the position passed as the "lat" and "lng"
 * extras, nearest first, and opens the detail screen for a tapped row. Each onResume resets the
 * layout, rebuilds both lists from the local database and binds them to the list view. results
 * holds the display strings for the adapter and aedResult the matching models in the same order,
 * so a row position indexes both.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.adapter.ListOtherPlaceadapter;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.DBHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OtherPlaceListActivity extends Activity {

	/**
	 * Keyed by rounded-up distance plus aedId, so records at equal distance stay separate; only a
	 * record repeating both would replace an earlier one. A fresh TreeMap replaces it on every
	 * query.
	 */
	private Map<String, AEDModel> mapList = new HashMap<String, AEDModel>();
	private SQLiteDatabase newDB;
	private String tableName = DBHelper.tableName;
	private EasyTracker easyTracker = null;
	/**
	 * Each entry holds name, distance text, address and opening time, in the same order as
	 * aedResult.
	 */
	private ArrayList<String[]> results = new ArrayList<String[]>();
	private ArrayList<AEDModel> aedResult = new ArrayList<AEDModel>();
	double current_lat;
	double current_lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Read once here; a key missing from the extras reads as 0.0.
		current_lat = b.getDouble("lat");
		current_lng = b.getDouble("lng");
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		Thread.UncaughtExceptionHandler handler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (handler instanceof ExceptionReporter) {
			ExceptionReporter myReportExceptionHandler = (ExceptionReporter) handler;
			myReportExceptionHandler
					.setExceptionParser(new AnalyticsExceptionParser());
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

		// Layout and list are rebuilt on every resume, so returning from a detail screen shows
		// freshly queried data.
		setContentView(R.layout.activity_list_other_place);
		openAndQueryDatabase();
		displayResultList();
	}

	private void displayResultList() {
		ListOtherPlaceadapter adapter = new ListOtherPlaceadapter(this,
				R.layout.other_place_listitem, results);

		ListView lv = (ListView) findViewById(R.id.listView2);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int nPosition, long id) {
				onListClick(v, nPosition);
			}

		});
	}

	private void onListClick(View view, int position) {
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press",
				"Other place list -  Other Location List item", null).build());
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		// position indexes aedResult directly because both lists are filled in one loop.
		bundle.putSerializable("aedModel", aedResult.get(position));
		bundle.putString("title", getString(R.string.tabName3));
		it.putExtras(bundle);
		it.setClass(OtherPlaceListActivity.this, OtherPlaceActivity.class);
		startActivity(it);
	}

	private void openAndQueryDatabase() {
		// Both lists are cleared before the query so repeated resumes do not append duplicates.
		mapList = new TreeMap<String, AEDModel>();
		results.clear();
		aedResult.clear();
		try {
			// Bounding box of plus or minus 0.02 degrees latitude and 0.04 longitude, e.g. a
			// latitude of 25.00 becomes BETWEEN 24.98 and 25.02.
			double lat1 = this.current_lat - .02;
			double lat2 = this.current_lat + .02;
			double lng1 = this.current_lng - .04;
			double lng2 = this.current_lng + .04;

			String latlngQuery = " and  placeLat BETWEEN lat1 and lat2 and placeLng BETWEEN lng1 and lng2  ";
			// Each placeholder becomes the number's text form; the column names placeLat and
			// placeLng differ in case, so the replacements do not touch them.
			latlngQuery = latlngQuery.replace("lat1", "" + lat1);

			latlngQuery = latlngQuery.replace("lat2", "" + lat2);

			latlngQuery = latlngQuery.replace("lng1", "" + lng1);

			latlngQuery = latlngQuery.replace("lng2", "" + lng2);

			DBHelper dbhelper = new DBHelper(getApplicationContext());
			newDB = dbhelper.getWritableDatabase();
			Cursor c = newDB.rawQuery("SELECT * FROM " + tableName
					+ " where (isActive = 'True' or isActive = 1) " + latlngQuery,
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						AEDModel aed = new AEDModel();
						aed.aedId = c.getInt(c.getColumnIndex("aedId"));
						aed.placeName = c.getString(c.getColumnIndex("placeName"));
						aed.placeLat = c.getDouble(c.getColumnIndex("placeLat"));
						aed.placeLng = c.getDouble(c.getColumnIndex("placeLng"));
						aed.placeAddress = c.getString(c
								.getColumnIndex("placeAddress"));
						aed.placeCategory = c.getString(c
								.getColumnIndex("placeCategory"));
						aed.website = c.getString(c.getColumnIndex("website"));
						aed.placeDesc = c.getString(c.getColumnIndex("placeDesc")) == null ? "" : c.getString(c.getColumnIndex("placeDesc"));
						aed.placePicUrl = c.getString(c
								.getColumnIndex("placePicUrl"));
						aed.locationName = c.getString(c
								.getColumnIndex("locationName"));
						aed.locationLat = c.getDouble(c.getColumnIndex("locationLat"));
						aed.locationLng = c.getDouble(c.getColumnIndex("locationLng"));
						aed.locationDesc = c.getString(c.getColumnIndex("locationDesc")) == null ? "" : c.getString(c.getColumnIndex("locationDesc"));
						aed.locationTime = c.getString(c.getColumnIndex("locationTime"));
						aed.locationPicUrl = c.getString(c.getColumnIndex("locationPicUrl"));
						aed.source = c.getInt(c.getColumnIndex("source"));
						aed.placePhone = c.getString(c.getColumnIndex("placePhone"));
						aed.placePhone = aed.placePhone == null ? "" : aed.placePhone;
						// A missing phone and the literal text null are both shown as empty.
						aed.placePhone = "null".equals(aed.placePhone) ? "" : aed.placePhone;

						float results[] = new float[1];
						// Distance in metres from the current position to the place coordinates,
						// not the location coordinates.
						Location.distanceBetween(current_lat, current_lng,
								aed.placeLat, aed.placeLng, results);
						aed.distance = results[0];
						DecimalFormat df = new DecimalFormat("#");
						mapList.put(df.format(Math.ceil(aed.distance)) + "_"
								+ aed.aedId, aed);

					} while (c.moveToNext());

					List<Map.Entry<String, AEDModel>> list_Data = new ArrayList<Map.Entry<String, AEDModel>>(
							mapList.entrySet());
					Collections.sort(list_Data,
							new Comparator<Map.Entry<String, AEDModel>>() {
								public int compare(
										Map.Entry<String, AEDModel> o1,
										Map.Entry<String, AEDModel> o2) {

									AEDModel a1 = o1.getValue();
									AEDModel a2 = o2.getValue();

									// Sorts ascending by distance: the expression equals (a1 - a2)
									// * 1000 truncated to int, e.g. 120.5 m against 80.2 m gives
									// 40300, placing the farther one after; gaps under a
									// millimetre compare equal.
									int result = (int) ((a2.distance - a1.distance) * 1000d * -1d);

									return result;
								}
							});

					for (Iterator<Map.Entry<String, AEDModel>> it = list_Data
							.iterator(); it.hasNext();) {

						AEDModel aed = it.next().getValue();
						String[] array = new String[4];
						array[0] = aed.placeName;
						// Below 1000 m whole metres are shown; otherwise kilometres truncated to
						// an integer, e.g. 1530.7 m gives 1530 / 1000 = 1.
						array[1] = (int) aed.distance < 1000 ? (""
								+ ((int) aed.distance) + "公尺") : ("" + (int) aed.distance
								/ 1000 + "公里");
						array[2] = aed.placeAddress;
						array[3] = aed.locationTime;
						results.add(array);
						aedResult.add(aed);
					}

				}
				c.close();
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		} finally {
			// Runs on both the normal and the error path, so each query opens and closes its own
			// database handle.
			if (newDB != null) {
				newDB.close();
			}
		}
	}
}
