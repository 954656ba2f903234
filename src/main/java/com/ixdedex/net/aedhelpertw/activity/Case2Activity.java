/*
 * Shows one AED location, passed in the launching intent as a serialized model, as text fields
 * plus a horizontal strip of photos downloaded in the background. Each resume rereads the model,
 * rechecks connectivity, rewires the navigation button and starts a photo load unless one is
 * running or an earlier one fully succeeded. The load flags are read and written on the main
 * thread, except loadPicFailed, which the worker sets. Tapping a photo opens it in a dialog with
 * drag and pinch zoom, and the navigation button hands the same model on to the map screen.
 * Session analytics start in onStart and end in onStop.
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

public class Case2Activity extends Activity {

	/**
	 * These are the return values of checkNetworkInfo; callers only compare against the
	 * disconnected value, so the other two serve just as labels.
	 */
	public static final String NET_TYPE_WIFI = "WIFI";
	public static final String NET_TYPE_3G = "3G";
	public static final String NET_TYPE_DISCONNET = "DISCONNET";

	/**
	 * Set from the intent extra on every resume and read by the background download, the
	 * navigation click and the text fields.
	 */
	AEDModel aed = null;
	/**
	 * Becomes true only when a load finished with no single photo failing; once true, later
	 * resumes skip downloading. loadPicInProgress keeps a second load from starting while one
	 * runs, and loadPicFailed is reset at the start of each download pass.
	 */
	boolean loadPicComplete = false;
	boolean loadPicInProgress = false;
	boolean loadPicFailed = false;

	private View gallery_cell;
	private LinearLayout horizontalScrollViewLinearLayout;
	private EasyTracker easyTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_case_2);
		// Photo cells are added to this layout after each load, replacing whatever it held.
		horizontalScrollViewLinearLayout = (LinearLayout) findViewById(R.id.case2_linearLayout);

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_KEY);
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);

		Thread.UncaughtExceptionHandler myHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// The custom exception parser is swapped in only when the default handler is the analytics
		// reporter; any other handler is left untouched.
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter reporter = (ExceptionReporter) myHandler;
			reporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// easyTracker is assigned in onStart, which always runs before onStop.
		easyTracker.activityStop(this);
	}

	protected void onResume() {
		super.onResume();
		// load data
		aed = (AEDModel) this.getIntent().getSerializableExtra("aedModel");

		TextView tv0 = (TextView) findViewById(R.id.textView0);
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		TextView tv3 = (TextView) findViewById(R.id.textView3);
		TextView tv4 = (TextView) findViewById(R.id.textView4);
		TextView tv5 = (TextView) findViewById(R.id.textView5);
		TextView tv6 = (TextView) findViewById(R.id.textView6);
		TextView tv7 = (TextView) findViewById(R.id.textView7);
		// get connection state and set navigation button
		// let user know
		checkNavigationButton();
		// Both checks only read aed, which is already set, so filling the text fields afterwards
		// is safe for them.
		checkNetworkAndLoadPic();
		tv0.setText(aed.placeName);
		tv1.setText(aed.locationName);
		// Distance is truncated to whole units, e.g. 152.8 shows as 152 followed by the unit
		// suffix.
		tv2.setText((int) aed.distance + "公尺");
		tv3.setText("" + aed.placeAddress);
		tv4.setText("" + aed.locationTime);
		tv5.setText("" + aed.locationDesc);
		tv7.setText("" + aed.placePhone);
		// Source code 1 picks the first source label; any other value, including 0, shows the
		// second.
		if (aed.source == 1)
			tv6.setText(getString(R.string.source1));
		else
			tv6.setText(getString(R.string.source2));

		tv2.setTextColor(this.getResources().getColor(R.color.red));

	}

	/**
	 * Runs on the worker thread. Collects up to two comma-separated URL lists from the model,
	 * prefixes each entry with a fixed server base, downloads it and scales it to the given width.
	 * A photo whose download throws is skipped and flags loadPicFailed. Null is returned only if
	 * building a URL or opening a connection throws, which discards photos already decoded.
	 */
	private List<Bitmap> getBitmapFromURL(int width) {
		loadPicFailed = false;
		try {
			List<String> urlList = new ArrayList<String>();
			List<Bitmap> bList = new ArrayList<Bitmap>();

			if (aed != null && aed.placePicUrl != null
					&& aed.placePicUrl.length() > 0) {
				urlList.add(aed.placePicUrl);
			}

			if (aed != null && aed.locationPicUrl != null
					&& aed.locationPicUrl.length() > 0) {
				urlList.add(aed.locationPicUrl);
			}

			for (int i = 0; i < urlList.size(); i++) {
				String tempStr = urlList.get(i);
				// A field such as "a.jpg,b.jpg" yields two downloads, so one model can give any
				// number of photos.
				String[] as = tempStr.split(",");
				for (int j = 0; j < as.length; j++) {
					String src = "http://tw-aed.mohw.gov.tw/" + as[j];
					URL url = new URL(src);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					Bitmap myBitmap;
					try {
						myBitmap = ImageUtil.downloadBitmap(conn);
					} catch (IOException e) {
						// leave this photo out; all are loaded again on the next resume
						e.printStackTrace();
						loadPicFailed = true;
						continue;
					}
					// A null bitmap is dropped without setting loadPicFailed.
					if (myBitmap != null) {
						int w = myBitmap.getWidth();
						int h = myBitmap.getHeight();
						Matrix mtx = new Matrix();

						// Height comes from the aspect ratio so the image keeps its shape at the
						// target width, e.g. 800x600 at width 1620 gives rates 1.333 and height
						// 1215.
						double rates = (double) w / (double) h;
						int destWidth = width;
						int destHeigth = (int) Math.round((double) destWidth
								/ rates);

						float scaleWidth = ((float) destWidth / w);
						float scaleHeight = ((float) destHeigth / h);
						mtx.postScale(scaleWidth, scaleHeight);

						// Landscape photos are kept whole; square and portrait ones go to the crop
						// branch.
						if (w > h) {
							Bitmap dest = Bitmap.createScaledBitmap(myBitmap,
									destWidth, destHeigth, true);
							bList.add(dest);
							myBitmap.recycle();
						} else {
							// scale, then crop a 16:9 strip around the vertical center
							Bitmap scaledBMP = Bitmap.createBitmap(myBitmap,
								      0, 0, w, h, mtx, true);
							
							// Worked example: a 600x800 photo at width 1620 scales to 1620x2160.
							// The strip is round(1620/1.7777777) = 911 tall and the center is
							// 1080, so the crop starts at 1080 - 455 = 625 and keeps rows 625 to
							// 1535.
							int thumbNailHeight = (int) Math
									.round(destWidth / 1.7777777);
							int bitmapHeight = scaledBMP.getHeight();
							// bitmapHeight / 2 is integer division before the round, so an odd
							// height such as 2161 gives 1080.
							int bitmapHeightCenter = Math.round(bitmapHeight / 2);

							Bitmap bmCropped = Bitmap.createBitmap(scaledBMP,
									0, bitmapHeightCenter
											- Math.round((thumbNailHeight / 2)),
									destWidth, thumbNailHeight);
							// Only the cropped bitmap goes into the list; the source and the
							// intermediate scaled bitmap are recycled.
							bList.add(bmCropped);
							myBitmap.recycle();
							scaledBMP.recycle();
						}

					}
				}
			}

			return bList;
		} catch (IOException e) {
			// Log exception
			e.printStackTrace();
			return null;
		}
	}

	private void loadPic() {
		// The string argument passed to execute is never read by doInBackground.
		new AsyncTask<String, Void, List<Bitmap>>() {

			@Override
			protected List<Bitmap> doInBackground(String... params) {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The target width is one and a half screen widths, e.g. a 1080 px wide display
				// gives 1620.
				int width = (int) (metrics.widthPixels * 1.5);

				return getBitmapFromURL(width);
			}

			@Override
			protected void onPostExecute(final List<Bitmap> result) {
				// onPostExecute runs on the main thread, so clearing the flag here cannot race
				// checkNetworkAndLoadPic.
				loadPicInProgress = false;
				// On null the strip is left as it was and loadPicComplete stays false, so the next
				// resume with a connection tries again.
				if (result != null) {
					// Clearing first keeps a retry from appending duplicate cells after an earlier
					// partial load.
					horizontalScrollViewLinearLayout.removeAllViews();
					for (int i = 0; i < result.size(); i++) {
						gallery_cell = getLayoutInflater().inflate(
								R.layout.gallery_cell, null);
						ImageView imageView = (ImageView) gallery_cell
								.findViewById(R.id.gallery_image);
						imageView.setImageBitmap(result.get(i));
						imageView.setClickable(true);
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								easyTracker
										.send(MapBuilder
												.createEvent("ui_action",
														"button_press",
														"Case2 - Image", null)
												.build());

								AlertDialog.Builder alert = new AlertDialog.Builder(
										Case2Activity.this);

								View layout = getLayoutInflater().inflate(
										R.layout.gallery_dialog, null);

								ImageView dialogImage = (ImageView) layout
										.findViewById(R.id.gallery_image);
								// The dialog reuses the tapped cell's drawable instead of the
								// bitmap list, so nothing is decoded again.
								ImageView image2 = (ImageView) v
										.findViewById(R.id.gallery_image);
								dialogImage.setImageDrawable(image2
										.getDrawable());
								// Every dialog shares the single listener below and its stored
								// matrix, so touching a newly opened image applies the pan and
								// zoom left from the previous one.
								dialogImage.setOnTouchListener(onImageTouchListener);

								ImageView dialogCloseImage = (ImageView) layout
										.findViewById(R.id.close_image);

								alert.setView(layout);

								final AlertDialog alertDialog = alert.create();
								alertDialog.show();

								dialogCloseImage
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												easyTracker
														.send(MapBuilder
																.createEvent(
																		"ui_action",
																		"button_press",
																		"Case2 - Close Image Dialog",
																		null)
																.build());
												alertDialog.cancel();
											}
										});
							}
						});
						horizontalScrollViewLinearLayout.addView(gallery_cell);
					}

					// This is reached only with a non-null result; partial failures were already
					// recorded by the worker in loadPicFailed.
					loadPicComplete = !loadPicFailed;
				}

				super.onPostExecute(result);
			}

		}.execute("圖片連結網址路徑");

	}

	/**
	 * Pan and pinch-zoom handler for the dialog image. A first finger starts a drag from the
	 * matrix saved at touch-down, a second finger more than 10 px from the first switches to zoom
	 * about their midpoint, and lifting any finger stops both.
	 */
	View.OnTouchListener onImageTouchListener =   new View.OnTouchListener() {
        // These matrices will be used to move and zoom image
        Matrix matrix = new Matrix();
        Matrix savedMatrix = new Matrix();
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDist = 1f;
 
        // We can be in one of these 3 states
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int mode = NONE;
 
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	easyTracker
			.send(MapBuilder
					.createEvent("ui_action",
							"button_press",
							"Case2 - Title", null)
					.build());
            ImageView view = (ImageView) v;
            // Masking strips the pointer index, so a second finger arrives as ACTION_POINTER_DOWN
            // rather than as an indexed variant.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A tiny oldDist would turn small finger moves into huge scale ratios, so zoom is
                // entered only beyond this spacing.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Each move restarts from the matrix saved at touch-down, so offsets are
                    // measured from the start point instead of adding up per event.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Worked example: fingers 100 px apart at zoom start and 150 px now give a
                        // scale of 1.5, applied around the midpoint fixed when zoom began.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
            }
 
            view.setImageMatrix(matrix);
            // Returning true consumes every event, so the move and up events keep coming to this
            // view.
            return true;
        }
 
        @SuppressLint("FloatMath")
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        }
 
        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    };

	/**
	 * Makes the navigation button open the map for this AED.
	 */
	private void setNavigation() {
		final ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);
		btnNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker
				.send(MapBuilder
						.createEvent("ui_action",
								"button_press",
								"Case2 - Navigation", null)
						.build());
				// Disabled after a tap so repeated taps do not open several map screens; the next
				// resume calls setOnClickListener again, which makes the button clickable once
				// more.
				btnNavi.setClickable(false);
				Intent intent = new Intent();
				intent.setClass(Case2Activity.this, MapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("aedModel", aed);
                intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the not-connected toast and makes the button recheck connectivity when tapped. A tap
	 * that finds a connection only rewires the button, so the map opens on the following tap; a
	 * tap that still finds none shows the toast again.
	 */
	private void setNotConnectedNavigationButton() {
		// show toast first
		Toast.makeText(getApplicationContext(),
				getString(R.string.notConnected), Toast.LENGTH_SHORT).show();
		final ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);

		btnNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker
				.send(MapBuilder
						.createEvent("ui_action",
								"button_press",
								"Case2 - Navigation But Not Connected", null)
						.build());
				// try to check again
				checkNavigationButton();
			}
		});
	}

	private void checkNavigationButton() {
		String networkType = checkNetworkInfo();
		// Any value other than the disconnected one, mobile or Wi-Fi, enables navigation.
		if (!NET_TYPE_DISCONNET.equals(networkType)) {
			setNavigation();
		} else {
			setNotConnectedNavigationButton();
		}
	}

	/**
	 * Connectivity is checked on every resume; the flags keep this from starting a second load
	 * while one runs or after a full success.
	 */
	private void checkNetworkAndLoadPic() {
		// we want to check if load pic complete
		String networkType = checkNetworkInfo();
		if (!NET_TYPE_DISCONNET.equals(networkType) && !loadPicComplete
				&& !loadPicInProgress) {
			loadPic();
			// Setting the flag after starting is enough, because the task's completion handler is
			// posted to this same main thread and cannot run before this method returns.
			loadPicInProgress = true;
		}
	}

	/**
	 * Mobile data is tested first, so with both networks up the result is the mobile value. A
	 * network that is still connecting counts as connected, and null info for either type counts
	 * as not connected.
	 */
	public String checkNetworkInfo() {
		String netType = NET_TYPE_DISCONNET;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileNetworkInfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetworkInfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobileNetworkInfo != null
				&& ((mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) || (mobileNetworkInfo
						.getState() == NetworkInfo.State.CONNECTING)))

		{
			netType = NET_TYPE_3G;
		} else if (wifiNetworkInfo != null
				&& ((wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiNetworkInfo
						.getState() == NetworkInfo.State.CONNECTING))) {
			netType = NET_TYPE_WIFI;
		}
		return netType;
	}

}
