/*
 * Collects a report of a new AED location from the user and posts it to a server. On submit, the
 * form values go into the shared jsonObj. UploadTask then uploads each picked picture and joins
 * the returned picture URLs, and RegisterTask adds them to jsonObj, posts the form and shows a
 * success or error image. Coordinates start from the device's last known fix and are replaced by a
 * place picked on a map. That pick starts a reverse geocode through DownloadTask and then
 * ParserTask, which fills the address that submission requires. Picked images are kept as
 * thumbnails and file paths in two parallel lists, shown as a horizontal strip.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.tool.AddressJSONParser;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.ConnectServer;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.ImageUtil;
import com.ixdedex.net.aedhelpertw.tool.UploadPictureUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as a LocationListener, so location callbacks from lms arrive on this activity
 * while it is resumed.
 */
public class RegisterActivity extends Activity implements LocationListener  {
	/**
	 * Parallel lists: index i of bitmapList is the thumbnail of the file whose path is at index i
	 * of urlList, so every add and remove must touch both.
	 */
	List bitmapList, urlList;
	private EasyTracker easyTracker;
	private View gallery_cell;
	private LinearLayout registerHorizontalLinearLayout;
	String path;
	//Location
	private LocationManager lms;
	private Location location = null;
	private String Provider = LocationManager.NETWORK_PROVIDER;

	/**
	 * Shared form state across threads: the submit click writes it, UploadTask's successor
	 * RegisterTask adds placePicUrl, and initPost reads every key back when building the POST
	 * body.
	 */
	JSONObject jsonObj = new JSONObject();
	AEDModel aedModel = new AEDModel();
	ProgressDialog waitDialog = null;
	//init location informatino
	Double lat = 0d, lng = 0d;
	/**
	 * Set only by ParserTask after a successful reverse geocode; allRequiredFieldAreFilled needs
	 * it non-empty, so a typed address alone does not allow submission.
	 */
	String address = "";
	public static final String NET_TYPE_WIFI = "WIFI";
	public static final String NET_TYPE_3G = "3G";
	public static final String NET_TYPE_DISCONNET = "DISCONNET";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initComponent();
		registerHorizontalLinearLayout = (LinearLayout) this.findViewById(R.id.registerHorizontalLinearLayout);
		//array list
		bitmapList = new ArrayList();
		urlList = new ArrayList();
		

	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStart( this );
	    Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
	    if (myHandler instanceof ExceptionReporter) {
	        ExceptionReporter exReporter = (ExceptionReporter) myHandler;
	        exReporter.setExceptionParser(new AnalyticsExceptionParser());
	    }
	}
	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    easyTracker.activityStop( this );
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A new dialog is built on each resume, and onPause dismisses it.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.uploading));
		String netWorkStatus = checkNetworkInfo();
		// Location setup runs only when a mobile or Wi-Fi network is connected or connecting.
		if (!NET_TYPE_DISCONNET.equals(netWorkStatus)) {
			setLocation();
			if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					// Provider may have been switched to GPS by locationServiceInitial; updates
					// come at most every 100 ms and after at least 100 m of movement.
					lms.requestLocationUpdates(Provider, 100, 100f, this);
			} 
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		waitDialog.dismiss();
		lms.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The delivered Location is not read; the last known fix is queried again instead, and
		// lat/lng only change while both are still zero.
		locationServiceInitial();
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changes also refresh the last known fix, under the same zero-coordinates rule.
		locationServiceInitial();
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	private void setLocation() {
		// Checks that some provider is on before reading a fix; otherwise it only shows the prompt
		// to turn location services on.
		lms = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		locationServiceInitial();
		} else {
		showAlertDialog("Hi! Pleasre enabled location services on your device.");
		}
	}
	/**
	 * Prefers GPS over network positioning and stores the chosen provider in Provider, which
	 * onResume then uses for update requests.
	 */
	private void locationServiceInitial() {		
		lms = (LocationManager) getSystemService(LOCATION_SERVICE); // 取得系統定位服務
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)) // 如果是 GPS
		{ 
			Provider = LocationManager.GPS_PROVIDER;
			location = lms.getLastKnownLocation(Provider); // 透過 GPS 取得位置
		} else if (lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) // 如果是網路定位
		{ 
			Provider = LocationManager.NETWORK_PROVIDER;
			location = lms.getLastKnownLocation(Provider); // 透過網路取得位置
		} else {
			showAlertDialog("Hi! Pleasre enabled location services on your device.");
		}
		// Zero coordinates mean no position yet, so only the first non-null fix is kept. For
		// example, a fix of 25.03,121.56 is stored and later fixes are ignored. A map pick in
		// onActivityResult overwrites lat/lng directly.
		if (lat == 0d && lng == 0d) {
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}
	}
	/**
	 * Shows a one-off message dialog with no buttons.
	 */
	private void showAlertDialog(String desc) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(desc);
		AlertDialog a = b.create();
		b.setCancelable(true);
		a.show();
	}
	
	private void initComponent() {
		ImageView selectPlace = (ImageView) findViewById(R.id.selectPlace);
		selectPlace.setOnClickListener(listener_selectPlace);
		ImageView selectImage = (ImageView) findViewById(R.id.selectImage);
		selectImage.setOnClickListener(listener_selectPic);
		//submit
		TextView tv_title_button = (TextView) findViewById(R.id.tv_title_button);
		tv_title_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
		                "button_press",    // Event action (required)
		                "Register - Submit",          // Event label
		                null)            // Event value
		    		        .build()
		    		    );				
				EditText placeName = (EditText) findViewById(R.id.placeName);
				EditText locationDesc = (EditText) findViewById(R.id.locationDesc);
				EditText locationOpen = (EditText) findViewById(R.id.locationOpen);
				EditText name = (EditText) findViewById(R.id.name);
				EditText phone = (EditText) findViewById(R.id.phone);
				EditText mail = (EditText) findViewById(R.id.mail);
				
				// Name and email are always written, as empty strings when blank, before
				// validation; the other keys are written only when every required field passes.
				try {
					if (name.getEditableText().toString().length() > 0) {
						jsonObj.put("name", name.getEditableText().toString());
					} else {
						jsonObj.put("name", "");
					}
					if (mail.getEditableText().toString().length() > 0) {
						jsonObj.put("email",mail.getEditableText().toString());
					} else {
						jsonObj.put("email", "");
					}
					if (allRequiredFieldAreFilled()) {
						jsonObj.put("placeName", placeName.getEditableText().toString());
						jsonObj.put("placeLat", lat);
						jsonObj.put("placeLng", lng);
						jsonObj.put("placeAddress", ((EditText) findViewById(R.id.addrText)).getEditableText().toString());
						jsonObj.put("placeDesc", locationDesc.getEditableText().toString());
						jsonObj.put("locationTime", locationOpen.getEditableText().toString());
						jsonObj.put("telphone", phone.getEditableText().toString());
						// The argument is not read by doInBackground; this starts the chain of
						// image upload first and then registration.
						new UploadTask().execute("");
						
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.fillAllField),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			}
		});
		 
		 Button bt_back1 = (Button) findViewById(R.id.bt_back1);
		 TextView tv_title = (TextView) findViewById(R.id.tv_title);
		 // The title text and the back button share one touch listener, so touching either leaves
		 // the screen.
		 tv_title.setOnTouchListener(titleTouchListner);
		 bt_back1.setOnTouchListener(titleTouchListner);
		 
		// The launching Intent must carry extras holding a "title" string, or getExtras() returns
		// null and this line throws.
		String title = getIntent().getExtras().getString("title");
		TextView tv1 =(TextView) findViewById(R.id.tv_title);
		tv1.setText(title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from listener_selectPic (gallery picker) and code 2 from
		// listener_selectPlace (map picker).
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK){
				Uri uri = data.getData();
				ContentResolver cr = RegisterActivity.this.getContentResolver();
				Bitmap bitmap;
				try {
					InputStream in = cr.openInputStream(uri);
					// The decoded image is reduced through ImageUtil with 200 by 200 as the target
					// size, so only a small thumbnail stays in memory; the full file is uploaded
					// later from its path.
					bitmap = ImageUtil.reSizeByDisplay(BitmapFactory
							.decodeStream(in), 200f, 200f);
					in.close();
					//convert content into path
					String path = ImageUtil.transferContentIntoFilePath(uri, cr);
					// The path and the bitmap are appended together so the parallel indices stay
					// aligned.
					urlList.add(path);
					
					bitmapList.add(bitmap);
					setGallery();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		break;
		case 2:
			// The result code is not checked here; coordinates are taken whenever the map activity
			// returned extras, and they replace any GPS fix.
			if (data != null && data.getExtras() != null) {
				lat = data.getExtras().getDouble("lat");
				lng = data.getExtras().getDouble("lng");
				// Starts the reverse geocode of the picked point, which fills the address field
				// asynchronously.
				getAddress();
			}
			super.onActivityResult(requestCode, resultCode, data);
		default:
			break;
		}
	}
	
	OnClickListener listener_selectPic = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
	                "button_press",    // Event action (required)
	                "Register - Image Selection",          // Event label
	                null)            // Event value
	    		        .build()
	    		    );
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 1 routes the picked image to the first case of onActivityResult.
			startActivityForResult(intent, 1);
		}
	};
	/**
	 * start map to pick target and transfer to content
	 */
	OnClickListener listener_selectPlace = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
	                "button_press",    // Event action (required)
	                "Register - Place Selection",          // Event label
	                null)            // Event value
	    		        .build()
	    		    );
			Intent intent = new Intent();
			intent.setClass(RegisterActivity.this, SelectMapActivity.class);
			// Request code 2 routes the returned lat/lng extras to the second case of
			// onActivityResult.
			startActivityForResult(intent, 2);
		}
	};
	
	OnTouchListener titleTouchListner = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LinearLayout nav1 = (LinearLayout) findViewById(R.id.nav1);
		    // Masking removes the pointer index bits, so multi-touch variants still match the
		    // plain down and up actions.
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
					nav1.setBackgroundColor(getResources().getColor(R.color.whiteHalfOpacity));
		            break;

		        case MotionEvent.ACTION_UP:
		        	easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
		                    "button_press",    // Event action (required)
		                    "Register - title",          // Event label
		                    null)            // Event value 
		    		            .build()
		    		        );
		        	nav1.setBackgroundColor(getResources().getColor(R.color.red));
		        	finish();
		    }
		    // Returning true consumes the whole gesture, which keeps the up event coming to this
		    // listener after the down.
		    return true;
		}

		
	};
	
	/**
	 * Rebuilds the whole strip from bitmapList each time, so the positions and tags of the views
	 * always match the current list indices.
	 */
	private void setGallery() {
		registerHorizontalLinearLayout = (LinearLayout) this.findViewById(R.id.registerHorizontalLinearLayout);
		registerHorizontalLinearLayout.removeAllViews();
		for (int i=0; i< bitmapList.size(); i++) {
			gallery_cell = getLayoutInflater().inflate( R.layout.register_gallery_cell, null );
			ImageView imageView = (ImageView)gallery_cell.findViewById(R.id.register_gallery_image);
			imageView.setImageBitmap((Bitmap) bitmapList.get(i));
			// The tag stores the list index that the deletion handler uses to remove the image.
			imageView.setTag(i);
			imageView.setClickable(true);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
			                "button_press",    // Event action (required)
			                "Register - Image Deletion",          // Event label
			                null)            // Event value
			    		        .build()
			    		    );
					ImageView imageView = (ImageView)getLayoutInflater().inflate( R.layout.gallery_cell, null )
							.findViewById(R.id.register_gallery_image);

					//TODO --> how to fix this ? Do I need remember imageView one by one ?
					registerHorizontalLinearLayout.removeAllViews();
					// Unboxing to int makes the next calls List.remove(int), which removes by
					// position rather than by matching an object.
					int currentIndex = (Integer) v.getTag();
					bitmapList.remove(currentIndex);
					urlList.remove(currentIndex);
					//TODO --> force remove view, and set
					setGallery();
					
					Log.d("AED - Register","bitmapList:" + bitmapList.size());
				}
			});
			registerHorizontalLinearLayout.addView(gallery_cell);
		};
	}
	
	/**
	 * The mobile network is checked first, so the result is "3G" even when Wi-Fi is also up; a
	 * connecting state counts as connected.
	 */
	private String checkNetworkInfo() {
		String netType = NET_TYPE_DISCONNET;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info3G = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo infoWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info3G != null) {
			NetworkInfo.State state = info3G.getState();
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
				netType = NET_TYPE_3G;
				return netType;
			}
		} 
		if (infoWifi != null) {
			NetworkInfo.State state = infoWifi.getState();
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
				netType = NET_TYPE_WIFI;
				return netType;
			}
		}
		return netType;
	}
	
	/**
	 * Opening hours and phone are optional. Place name, description, address text, contact name,
	 * email and a geocoded address are all required.
	 */
	private boolean allRequiredFieldAreFilled() {
		EditText placeName = (EditText) findViewById(R.id.placeName);
		EditText placeAddr = (EditText) findViewById(R.id.addrText);
		EditText locationDesc = (EditText)  findViewById(R.id.locationDesc);
		EditText name = (EditText) findViewById(R.id.name);
		EditText mail = (EditText) findViewById(R.id.mail);
		boolean allFieldAreFilled = false;
		if (placeName.getEditableText().toString().length() > 0
				&& locationDesc.getEditableText().toString().length() > 0
				&& placeAddr.getEditableText().toString().length() > 0
				&& name.getEditableText().toString().length() > 0
				&& mail.getEditableText().toString().length() > 0
				&& address.length() > 0) {
			allFieldAreFilled = true;
		}
		return allFieldAreFilled;
	}
	/**
	 * Uploads each picked file in order and joins the returned picture URLs, each followed by a
	 * comma. For example, two images give "a,b,". Any exception makes the result null.
	 */
	private class UploadTask extends AsyncTask<String, Void, String> {
		String uploadURL = "http://service.example/api/UploadFiles";
		
		@Override
		protected void onPreExecute() {
			waitDialog.show();
		};
		
		@Override
		protected String doInBackground(String... arg0) {
			//server connect
			String picUrl = "";
			try {
				UploadPictureUtil conn = new UploadPictureUtil();
				for (int i=0; i< urlList.size(); i++) {
					String urlPath = (String) urlList.get(i);
					String data = conn.uploadPicture(uploadURL, urlPath);
					// A response with no PicUrl adds an empty entry, for example "a,,".
					picUrl += parseInto(data) + ",";
				}				
				return picUrl;
			} catch (Exception e) {
				e.printStackTrace();
				picUrl = null;
			}
			return picUrl;
		}
		@Override
		protected void onPostExecute(String picUrl) {
			// Registration starts only after all uploads have finished, so the picture URLs are
			// known when the form is posted.
			if (waitDialog != null) {
				waitDialog.hide();
			}
			try {
				Log.d("AED - Register","picUrl:" + picUrl);
				new RegisterTask().execute(picUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Posts the form built from jsonObj, returns the server's reply text, and shows the outcome
	 * dialog.
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {
		String registerURL = "http://service.example/api/RegisterAed";
		
		@Override
		protected void onPreExecute() {

		};
		@Override
		protected String doInBackground(String... picUrls) {
			String result = "";
			if (picUrls != null) {
				try {
					// A null value, meaning a failed upload, skips the post and leaves the result
					// as the empty string.
					if (picUrls.length > 0 && picUrls[0] != null) {
						String picUrl = picUrls[0];
						// Removes the single trailing separator, so "a,b," becomes "a,b"; with no
						// images the value stays "".
						if (picUrl.endsWith(","))
							picUrl = picUrl.substring(0, picUrl.length() - 1);
						// Must be put before initPost, which reads placePicUrl from jsonObj.
						jsonObj.put("placePicUrl", picUrl);
						//build the form post to send
						HttpPost p = initPost(registerURL);
						result=registerData(registerURL, p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.d("AED - Register","RegisterTask result:" + result);
			if (result != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
				View layout = getLayoutInflater().inflate(R.layout.register_dialog, null);
				ImageView dialogImage = (ImageView) layout.findViewById(R.id.uploadstatusimg);
				dialogImage.setImageResource(R.drawable.uploadsuccess);
				// Only the exact reply "1" keeps the success image; anything else, including "",
				// shows the error image.
				if (!"1".equals(result)) {
					dialogImage.setImageResource(R.drawable.uploaderror);
				}
				alert.setView(layout);
				AlertDialog alertDialog = alert.create();
			    alertDialog.show();
			    // Tapping the status image is the way given to close the dialog.
			    dialogImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						easyTracker.send( MapBuilder.createEvent("ui_action",       // Event category (required)
				                "button_press",    // Event action (required)
				                "Register - Close upload Dialog",          // Event label
				                null)            // Event value
				    		        .build()
				    		    );
						alertDialog.cancel();
					}
				});
			}
		}
	}
	/**
	 * Expects a JSON array of objects and returns the PicUrl of the last object that has one. Null
	 * input, empty input or a parse failure give "".
	 */
	private String parseInto(String input) {
		String picUrl="";
		try {
			if ( input != null && input.length() > 0) { 
					JSONArray jsonArray  = new JSONArray(input);
					for ( int i=0; i< jsonArray.length(); i++ ) {
						JSONObject json = jsonArray.getJSONObject(i);
						if (json.has("Message")) {
							json.get("Message");
						}
						if ( json.has("ContentType")) {
							json.get("ContentType");
						}
						if ( json.has("PicUrl")) {
							picUrl = (String) json.get("PicUrl");
						}
					}
			}
		} catch (JSONException e) {
			Log.e("AED - Register", "Cannot process JSON results", e);
		}
		return picUrl;
	}
	/**
	 * Builds a UTF-8 form-encoded body of ten fields. getString turns the stored doubles into
	 * text, for example 25.03 becomes "25.03".
	 */
	private HttpPost initPost(String url) {
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			nameValuePairs.add(new BasicNameValuePair("placeName", jsonObj.getString("placeName")));
			nameValuePairs.add(new BasicNameValuePair("placeLat", jsonObj.getString("placeLat")));
			nameValuePairs.add(new BasicNameValuePair("placeLng", jsonObj.getString("placeLng")));
			nameValuePairs.add(new BasicNameValuePair("placeAddress", jsonObj.getString("placeAddress")));
			nameValuePairs.add(new BasicNameValuePair("placeDesc", jsonObj.getString("placeDesc")));
			nameValuePairs.add(new BasicNameValuePair("placePicUrl", jsonObj.getString("placePicUrl")));
			nameValuePairs.add(new BasicNameValuePair("locationTime", jsonObj.getString("locationTime")));
			nameValuePairs.add(new BasicNameValuePair("name", jsonObj.getString("name")));
			nameValuePairs.add(new BasicNameValuePair("email", jsonObj.getString("email")));
			nameValuePairs.add(new BasicNameValuePair("telphone", jsonObj.getString("telphone")));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpPost;
	}
	private String registerData(String url, HttpPost p) {
		String result = "";
		try {
			// Returns the reply from ConnectServer, or "" when that call throws.
			result = ConnectServer.postURL(url, p);
			Log.d("AED - Register","registerData result=" + result);
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
		return result;
	}
	private void getAddress(){
		    // Getting URL to the Google Geocoding API
			LatLng dest = new LatLng(lat,lng);
			TextView tv = (TextView) findViewById(R.id.addrText);
			// The hint gets the in-progress text appended; ParserTask replaces it with the
			// must-fill hint when an address arrives.
			tv.setHint(tv.getHint() + getString(R.string.handling));
		    String url = getGeocodeUrl(dest);
			DownloadTask downloadTask = new DownloadTask();
			downloadTask.execute(url);
	}
    /**
     * Builds a reverse geocoding request to Google's Geocoding API for JSON in Traditional
     * Chinese. For lat 25.0 and lng 121.5 the query is
     * "latlng=25.0,121.5&sensor=false&language=zh-TW".
     */
    private String getGeocodeUrl(LatLng dest){

        // Coordinates to look up
        String str_latlng = "latlng=" + dest.latitude+","+dest.longitude;

        // Sensor enabled
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_latlng+"&"+sensor+"&language=zh-TW";

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "http://maps.googleapis.com/maps/api/geocode/"+output+"?"+parameters;


        return url;
    }
    /**
     * Reads the whole response body into one string. Errors are logged and give "", and the stream
     * and connection are released in finally.
     */
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
             URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();
            String line = "";
            while( ( line = br.readLine())  != null){
                // readLine drops line breaks, which leaves the JSON text still parseable.
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        }catch(Exception e){
            Log.e("AED - Register",e.toString());
        }finally{
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }
    
    // Fetches data from url passed
    private class DownloadTask extends AsyncTask<String, Void, String>{			
        /**
         * Runs downloadUrl off the main thread; any failure leaves the empty string.
         */
        @Override
        protected String doInBackground(String... url) {
            // For storing data from web service
            String data = "";
            try{
                // Fetching the data from web service
                data = downloadUrl(url[0]);
            }catch(Exception e){
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {            
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask();
            // Invokes the thread for parsing the JSON data
            if (result != null) {
            	parserTask.execute(result);
            }
        }
    }
    /** A class to parse the Geocoding API response in JSON format */
    private class ParserTask extends AsyncTask<String, Integer, HashMap>{
 
    	@Override
    	protected HashMap doInBackground(String... jsonData) {
    		HashMap routes = null;
            
            try{
                // AddressJSONParser turns the geocode response into a map whose
                // "formatted_address" entry is read back in onPostExecute.
                JSONObject jObject = new JSONObject(jsonData[0]);
            	AddressJSONParser parser = new AddressJSONParser();
            	// Starts parsing data
            	routes = parser.parse(jObject);
            }catch(Exception e){
            	e.printStackTrace();
            }
            return routes;
        }
        
    	@Override
    	protected void onPostExecute(HashMap result) {
    		
            // Only a map holding "formatted_address" updates the address state and field;
            // otherwise the hint keeps its in-progress suffix and address is unchanged.
            if (result != null && result.containsKey("formatted_address")) {
            	address = (String) result.get("formatted_address");
            	EditText tv = (EditText) findViewById(R.id.addrText);
            	tv.setText(address);
            	tv.setHint(getString(R.string.mustFill));
            }
            
        }
    }
}
