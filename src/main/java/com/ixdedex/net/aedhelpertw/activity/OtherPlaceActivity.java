/*
 * Shows the details of one AED record passed in through the launching intent, and fills a
 * horizontal strip with its photos, which are downloaded in the background. onCreate fills the
 * text fields once. Each onResume rebinds the navigation button to match current connectivity and,
 * when online, starts a photo download unless one is running or an earlier one finished with no
 * failures. The three loadPic flags carry that state between resumes: loadPicFailed is written on
 * the worker thread, the other two on the main thread. Tapping a photo opens it in a dialog, where
 * one shared touch listener lets the user drag and pinch-zoom it.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.tool.AnalyticsExceptionParser;
import com.ixdedex.net.aedhelpertw.tool.Constants;
import com.ixdedex.net.aedhelpertw.tool.ImageUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OtherPlaceActivity extends Activity {
	private LinearLayout horizontalScrollViewLinearLayout;
	private View gallery_cell;
	/**
	 * Record shown by this screen; set from the "aedModel" extra in initComponent and reused by
	 * the photo download and the navigation button.
	 */
	AEDModel aed=null;
	private EasyTracker easyTracker = null;
	/**
	 * Becomes true only when a download pass returns a non-null list with no failed photo; while
	 * it is true, later resumes skip downloading.
	 */
	boolean loadPicComplete=false;
	/**
	 * Set right after loadPic starts the task and cleared in onPostExecute, so overlapping resumes
	 * do not start a second download.
	 */
	boolean loadPicInProgress=false;
	/**
	 * Cleared at the start of each download pass and set by any photo whose download throws; read
	 * in onPostExecute to decide whether the pass counts as complete.
	 */
	boolean loadPicFailed=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_place);
		horizontalScrollViewLinearLayout = (LinearLayout) findViewById(R.id.case2_linearLayout);
		initComponent();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions start here and end in onStop; easyTracker is assigned here, so onStop
		// and every click handler depend on onStart having run.
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
		Thread.UncaughtExceptionHandler handler = Thread
				.getDefaultUncaughtExceptionHandler();
		// The app's parser is installed only when the default handler is the analytics exception
		// reporter.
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
		// Both checks run on every resume, so a connection restored while the screen was hidden
		// rebinds navigation and retries photos that had not loaded.
		checkNavigationButton();
		checkNetworkAndLoadPic();

	}

	private void initComponent() {
		Intent it = getIntent();
		// Callers must supply both the "aedModel" and "title" extras; the code below dereferences
		// them directly.
		aed = (AEDModel) it.getSerializableExtra("aedModel");
		TextView tv0 = (TextView) findViewById(R.id.textView0);
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		TextView tv3 = (TextView) findViewById(R.id.textView3);
		TextView tv4 = (TextView) findViewById(R.id.textView4);
		TextView tv5 = (TextView) findViewById(R.id.textView5);
		TextView tv6 = (TextView) findViewById(R.id.textView6);
		TextView tv7 = (TextView) findViewById(R.id.textView7);
		tv0.setText(aed.placeName);
		tv1.setText(aed.locationName);
		// Distance is truncated to whole metres before the unit suffix is appended, e.g. 152.9
		// becomes 152.
		int distance = (int) aed.distance;
		tv2.setText(distance + "公尺");
		tv3.setText("" + aed.placeAddress);
		tv4.setText("" + aed.locationTime);
		tv5.setText("" + aed.locationDesc);
		tv7.setText("" + aed.placePhone);
			// A source value of 1 selects the first source label; every other value, including 0,
			// selects the second.
			if (aed.source == 1) {
				tv6.setText(getString(R.string.source1));
			} else {
				tv6.setText(getString(R.string.source2));
			}
		tv2.setTextColor(getResources().getColor(R.color.red));
		Button bt_back1 = (Button) findViewById(R.id.bt_back1);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// Title and back button share one listener, so touching either gives the same press
		// feedback and closes the screen.
		tv_title.setOnTouchListener(titleTouchListner);
		bt_back1.setOnTouchListener(titleTouchListner);

		String title = getIntent().getExtras().getString("title");
		tv_title.setText(title);

	}

	/**
	 * Highlights the title and nav1 while pressed, restores red and closes the activity on
	 * release; returning true keeps the view receiving the move and up events that follow a down.
	 */
	View.OnTouchListener titleTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView tv_title = (TextView) findViewById(R.id.tv_title);
			LinearLayout nav1 = (LinearLayout) findViewById(R.id.nav1);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				tv_title.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				nav1.setBackgroundColor(getResources().getColor(
						R.color.whiteHalfOpacity));
				break;
			case MotionEvent.ACTION_UP:
				tv_title.setBackgroundColor(getResources().getColor(
						R.color.red));
				nav1.setBackgroundColor(getResources().getColor(R.color.red));
				finish();
				break;
			default:
				break;
			}
			return true;
		}

	};
	/**
	 * One instance serves every photo dialog, so its matrix and mode outlive a dialog and a
	 * reopened photo starts with the last transform. One finger drags and two fingers zoom about
	 * their midpoint; savedMatrix holds the transform at gesture start, so each move is recomputed
	 * from it instead of compounding.
	 */
	View.OnTouchListener onImageTouchListener = new View.OnTouchListener() {

		// These matrices will be used to move and zoom image
		Matrix matrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		// We can be in one of these 3 states
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		int mode = NONE;

		// Remember some things for zooming
		PointF startPoint = new PointF();
		PointF midPoint = new PointF();
		float oldDist = 1f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			easyTracker.send(MapBuilder.createEvent("ui_action", "button_press",
					"Other Place - Title", null).build());
			ImageView view = (ImageView) v;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Fingers closer than 10 px start no zoom, since a tiny oldDist would make the
				// later newDist / oldDist ratio jump.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(midPoint, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture; a finger still down does not resume
				// dragging until a new down event.
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// Resetting to savedMatrix first makes the offset absolute from the touch
					// start, e.g. a finger moved from (100,200) to (130,180) translates the
					// starting transform by (30,-20).
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - startPoint.x,
							event.getY() - startPoint.y); // create the
															// transformation
															// in the matrix of
															// points
				} else if (mode == ZOOM) {
					// pinch zooming
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Example: fingers 100 px apart at the second finger's down and 150 px
						// apart now give scale 1.5 about the midpoint saved then.
						float scale = (newDist / oldDist); // setting the scaling
															// of the
						// matrix...if scale >
						// 1 means zoom in...if
						// scale < 1 means zoom
						// out
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				break;
			}

			// Applied on every event, including down and up, so the view always shows the current
			// matrix.
			view.setImageMatrix(matrix); // display the transformation on screen

			return true; // indicate event was handled
		}

		@SuppressLint("FloatMath")
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/**
		 * Calculate the mid point of the first two fingers
		 * 
		 * @param point
		 *            stores the mid point
		 * @param event
		 *            passed from onTouch
		 */
		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

	};

	/**
	 * Downloads every photo path of the record and scales each to the given width. placePicUrl and
	 * locationPicUrl may each hold several comma-separated relative paths joined to a fixed host,
	 * with place photos first. A photo whose download throws is skipped and sets loadPicFailed; a
	 * null bitmap is skipped without setting it. Returns null only when building or opening a
	 * connection throws, otherwise a list that may be empty.
	 */
	private List<Bitmap> getBitmapFromURL(int width) {

		loadPicFailed = false;
		try {
			String imageUrl;
			List<String> listUrl= new ArrayList<String>();
			List<Bitmap> listMap= new ArrayList<Bitmap>();
			if(aed!=null && aed.placePicUrl!=null && aed.placePicUrl.length()>0){
				listUrl.add(aed.placePicUrl);
			}
			
			if(aed!=null && aed.locationPicUrl!=null && aed.locationPicUrl.length()>0){
				listUrl.add(aed.locationPicUrl);
			}
			
			
			for (int i=0;i<listUrl.size();i++) {
				String tempStr = listUrl.get(i);
				// e.g. "a.jpg,b.jpg" yields two downloads in that order.
				String str[] = tempStr.split(",");
				for (int k = 0; k < str.length; k++){
					imageUrl = "http://tw-aed.mohw.gov.tw/" + str[k];
					HttpURLConnection connection = (HttpURLConnection) new URL(
							imageUrl).openConnection();
					Bitmap bitmap;
					try {
						bitmap = ImageUtil.downloadBitmap(connection);
					} catch (IOException e) {
						// leave this photo out; all are loaded again on the next resume
						e.printStackTrace();
						loadPicFailed = true;
						continue;
					}
					if (bitmap != null) {
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						Matrix mtx = new Matrix();
						// Target height keeps the aspect ratio at the given width: an 800x600
						// photo at width 1620 gets height round(1620 / 1.333) = 1215.
						double rates = (double) w / (double) h;
						int destWidth = width;
						int destHeigth = (int) Math.round(width / rates);
						float scaleWidth = ((float) destWidth / w);
						float scaleHeight = ((float) destHeigth / h);
						mtx.postScale(scaleWidth, scaleHeight);
						Bitmap scaledBMP = Bitmap.createBitmap(bitmap, 0, 0, w,
								h, mtx, true);
						// Landscape photos are kept whole at destWidth x destHeigth; square and
						// portrait ones go to the crop branch.
						if (w > h) {
							Bitmap dest = Bitmap.createScaledBitmap(bitmap, destWidth,
									destHeigth, true);
							listMap.add(dest);
						} else { // cut a 16:9 strip from the vertical middle
							// Example: a 600x800 photo at width 1620 scales to 1620x2160; the
							// strip is round(1620 / 1.7777777) = 911 high and its top is 2160 / 2
							// - 911 / 2 = 1080 - 455 = 625, both halves using integer division.
							int destHeigth2 = (int) Math.round(width / 1.77777770);
							int bitmapHeightCenter = Math.round(scaledBMP.getHeight() / 2);
							Bitmap bmCropped = Bitmap.createBitmap(scaledBMP, 0,
									bitmapHeightCenter - Math.round(destHeigth2 / 2), destWidth,
									destHeigth2);
							listMap.add(bmCropped);
						}
					}
				}
			}
			return listMap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs getBitmapFromURL off the main thread, then builds one gallery cell per returned bitmap
	 * in onPostExecute on the main thread.
	 */
	private void loadPic() {
		AsyncTask<String, Void, List<Bitmap>> DownImage = new AsyncTask<String, Void, List<Bitmap>>() {

			@Override
			protected List<Bitmap> doInBackground(String... params) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Photos are scaled to 1.5 times the screen width in pixels, e.g. 1620 on a
				// 1080-pixel-wide screen.
				int width = (int) (metrics.widthPixels * 1.5);
				return getBitmapFromURL(width);
			}

			@Override
			protected void onPostExecute(List<Bitmap> result) {
				// Cleared even when the result is null, so the next resume may try again.
				loadPicInProgress=false;
				if (result != null) {
				// Old cells are removed only when a list came back, so a null result leaves
				// earlier photos in place.
				horizontalScrollViewLinearLayout.removeAllViews();
				for (int i=0;i<result.size();i++) {
					gallery_cell = getLayoutInflater().inflate(
							R.layout.gallery_cell, null);
					ImageView imageview = (ImageView) gallery_cell
							.findViewById(R.id.gallery_image);
					imageview.setImageBitmap(result.get(i));
					imageview.setClickable(true);
					imageview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							easyTracker.send(MapBuilder.createEvent("ui_action",
									"button_press", "Other Place - Image", null).build());
							AlertDialog.Builder alert = new AlertDialog.Builder(
									OtherPlaceActivity.this);
							View layout = getLayoutInflater().inflate(
									R.layout.gallery_dialog, null);
							 ImageView image = (ImageView) layout.findViewById(R.id.gallery_image);
							// v is the tapped ImageView itself; its drawable is shown in the
							// dialog instead of downloading the photo again.
							ImageView image2 = (ImageView) v.findViewById(R.id.gallery_image);
							 image.setImageDrawable(image2.getDrawable());
							 image.setOnTouchListener(onImageTouchListener);
							 ImageView image3 = (ImageView) layout.findViewById(R.id.close_image);
							alert.setView(layout);
							final AlertDialog alertDialog = alert.create();
							alertDialog.show();

							image3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									easyTracker.send(MapBuilder.createEvent("ui_action",
											"button_press", "Other Place - Close Image Dialog", null).build());
									alertDialog.cancel();
								}
							});

						}
					});

					horizontalScrollViewLinearLayout.addView(gallery_cell);
				}
				// Any failed photo leaves this false, so the next resume downloads and redraws all
				// photos.
				loadPicComplete = !loadPicFailed;
				}
				super.onPostExecute(result);
			}

		};

		// doInBackground does not read this argument.
		DownImage.execute("圖片連結網址路徑");

	}

	private void setNavigation() {
		ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);
		btnNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				easyTracker.send(MapBuilder.createEvent("ui_action", "button_press",
						"Other Place - Navigation", null).build());
				// Disabled after one tap so repeated taps do not open several map screens; the
				// next resume sets a new click listener, which makes the view clickable again.
				btnNavi.setClickable(false);
				Intent it = new Intent();
				it.setClass(OtherPlaceActivity.this, MapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("aedModel", aed);
				it.putExtras(bundle);
				startActivity(it);
			}
		});
	}

	/**
	 * Shows a notice now and rebinds the button so a later tap rechecks connectivity and, if
	 * online, switches to the map binding.
	 */
	private void setNotConnectedNavigationButton() {
		Toast.makeText(getApplicationContext(),
				getString(R.string.notConnected), Toast.LENGTH_SHORT).show();
		ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);
		btnNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				easyTracker.send(MapBuilder.createEvent("ui_action", "button_press",
						"Other Place - Navigation But Not Connected", null).build());
				checkNavigationButton();
			}
		});
	}

	public static final String NET_TYPE_3G = "3G";
	public static final String NET_TYPE_WIFI = "WIFI";
	public static final String NET_TYPE_DISCONNET = "DISCONNET";

	private void checkNavigationButton() {
		String netInfo = checkNetworkInfo();
		if (NET_TYPE_DISCONNET.equals(netInfo)) {
			setNotConnectedNavigationButton();
		} else {
			setNavigation();
		}
	}

	private void checkNetworkAndLoadPic() {
		String netInfo = checkNetworkInfo();
		 if(!NET_TYPE_DISCONNET.equals(netInfo)) {
			if (!loadPicComplete && !loadPicInProgress) {
				loadPic();
				loadPicInProgress = true;
			}
		 }
	}

	/**
	 * Mobile is checked before wifi, so when both are up the result is NET_TYPE_3G; a network
	 * still connecting already counts. Returns NET_TYPE_DISCONNET when neither qualifies or
	 * neither type is reported.
	 */
	public String checkNetworkInfo() {
		String netType = NET_TYPE_DISCONNET;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNetworkInfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetworkInfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobileNetworkInfo != null
				&& (mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED || mobileNetworkInfo
						.getState() == NetworkInfo.State.CONNECTING)) {
			netType = NET_TYPE_3G;
		} else if (wifiNetworkInfo != null
				&& (wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED || wifiNetworkInfo
						.getState() == NetworkInfo.State.CONNECTING)) {
			netType = NET_TYPE_WIFI;
		}
		return netType;
	}

}
