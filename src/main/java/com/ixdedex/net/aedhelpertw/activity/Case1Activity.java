/*
 * Shows the details of one AED passed in the Intent as an AEDModel: names, distance, address,
 * hours, description, phone, data source and a horizontal strip of photos. Each resume re-checks
 * connectivity. It wires the navigation button either to open MapActivity or to warn and re-check
 * when offline. It also starts a background photo download unless one is running or an earlier one
 * fully succeeded. Downloaded photos are scaled to 1.5 times the screen width, and portrait ones
 * are cropped to a strip. Tapping a photo opens a dialog where drag and pinch gestures move and
 * zoom it through matrices held by the activity. Flurry and Google Analytics sessions stay open
 * while the screen is visible, and taps log analytics events.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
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

public class Case1Activity extends Activity {
	
	/**
	 * These are the values checkNetworkInfo returns; callers compare only against DISCONNET, so
	 * any other value counts as connected.
	 */
	public static final String NET_TYPE_3G = "3G";
	public static final String NET_TYPE_WIFI = "WIFI";
	public static final String NET_TYPE_DISCONNET = "DISCONNET";
	
	AEDModel aed = null;
	private LinearLayout horizontalScrollViewLinearLayout;
	private View gallery_cell; 
	/**
	 * Photo load flags. loadPicComplete blocks further loads and loadPicInProgress blocks
	 * overlapping ones. loadPicFailed is set on the worker thread when a single photo fails, which
	 * keeps loadPicComplete false.
	 */
	boolean loadPicComplete = false;
	boolean loadPicInProgress = false;
	boolean loadPicFailed = false;
	/**
	 * By Google Analytics
	 */
	private EasyTracker easyTracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.activity_case_1);
		horizontalScrollViewLinearLayout =  (LinearLayout) findViewById(R.id.case2_linearLayout);
        // The caller must pass the AED under "aedModel"; onResume reads its fields without a null
        // check.
        aed = (AEDModel)getIntent().getSerializableExtra("aedModel");
	}
	@Override
	public void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this,Constants.FLURRY_KEY);
        easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);
        Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter)myHandler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }
	}
	 
	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    easyTracker.activityStop(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	    TextView tv0 = (TextView)findViewById(R.id.textView0);
	    TextView tv1 = (TextView)findViewById(R.id.textView1);
	    TextView tv2 = (TextView)findViewById(R.id.textView2);
	    TextView tv3 = (TextView)findViewById(R.id.textView3);
	    TextView tv4 = (TextView)findViewById(R.id.textView4);
	    TextView tv5 = (TextView)findViewById(R.id.textView5);
	    TextView tv6 = (TextView)findViewById(R.id.textView6);
	    TextView tv7 = (TextView)findViewById(R.id.textView7);
	    
	    // Navigation wiring and the photo load start before the text fields are filled; the load
	    // runs asynchronously, so the text appears without waiting for it.
	    checkNavigationButton();
	    checkNetworkAndLoadPic();	
	    tv0.setText(aed.placeName);
        tv1.setText(aed.locationName);
        // The int cast truncates the distance, so 123.9 is shown as 123.
        tv2.setText((int)aed.distance + "公尺");
        tv3.setText(""+aed.placeAddress);
        tv4.setText("" + aed.locationTime);
        tv5.setText("" + aed.locationDesc);
        tv7.setText("" + aed.placePhone);
        // The call button gets a click listener only for a non-empty phone number.
        if (!"".equals(aed.placePhone) && aed.placePhone != null)
	         setCallout();
        
        // A source of 1 selects the first label; every other value falls through to the second.
        if (aed.source == 1)
        	tv6.setText(getString(R.string.source1));
        else
        	tv6.setText(getString(R.string.source2));
	    tv2.setTextColor(getResources().getColor(R.color.red));
	}

	   /**
	    * Runs on the AsyncTask worker thread. It collects the place and location picture fields,
	    * each a comma-separated list of relative paths. Every path is downloaded against a fixed
	    * host and scaled to the given width. A single failed download is skipped. An IOException
	    * from building a URL or opening a connection abandons the whole batch and returns null.
	    */
	   private List<Bitmap> getBitmapFromURL(int width) {
		   loadPicFailed = false;
		   try {		  
			   List<String> tempList = new ArrayList<String>();
			   List<Bitmap> list = new ArrayList<Bitmap>();
			   
			   if (aed != null && aed.placePicUrl != null &&  aed.placePicUrl.length() > 0)
				   tempList.add(aed.placePicUrl);
			   if (aed != null && aed.locationPicUrl != null &&  aed.locationPicUrl.length() > 0)
				   tempList.add(aed.locationPicUrl);
			   
			   for (int i = 0; i < tempList.size(); i ++)
			   {
				   String tempStr = tempList.get(i);
				   // Example: a field of "a.jpg,b.jpg" produces two requests in that order, after
				   // those for the place picture field.
				   String[] arr = tempStr.split(",");
				   for (int j = 0; j < arr.length; j ++)
				   {
					   
					   String imageUrl = "http://tw-aed.mohw.gov.tw/"+ arr[j];
					   
					   URL url = new URL(imageUrl);
					   
					   HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
					   Bitmap bitmap;
					   try {
						   bitmap = ImageUtil.downloadBitmap(connection);
					   } catch (IOException e) {
						   // leave this photo out; all are loaded again on the next resume
						   e.printStackTrace();
						   loadPicFailed = true;
						   continue;
					   }
						// A null bitmap adds nothing to the list and does not mark the load as
						// failed.
						if(bitmap != null) {  
							  int w = bitmap.getWidth();
							  int h = bitmap.getHeight();

							  Matrix mtx = new Matrix();
							  // Landscape example with width 1620: an 800x600 image has rates
							  // 1.333, so destHeigth is 1215 and the image is resized straight to
							  // 1620x1215.
							  double rates = ((double)w / (double)h);
							  int destWidth = width;
							  int destHeigth = (int)Math.round(destWidth / rates);
							  float scaleWidth = ((float) destWidth) / w;
							  float scaleHeight = ((float) destHeigth) / h;
							  mtx.postScale(scaleWidth, scaleHeight);
							  // Square images, where w equals h, take the portrait branch.
							  if (w > h){
								  Bitmap dest = Bitmap.createScaledBitmap(bitmap, destWidth, destHeigth, true);
								  list.add(dest); 
								  // The source is recycled as soon as its resized copy is in the
								  // list.
								  bitmap.recycle(); 
								  }
							  else{
								  // crop the middle of a portrait image to a 16:9 strip
								  Bitmap scaledBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
								  // Portrait example with width 1620: a 600x800 image scales by
								  // 2.7 to 1620x2160, the strip height is 911, the centre row is
								  // 1080 and y is 1080 minus 455, which is 625. A portrait image
								  // scales to at least destWidth tall, so y is not negative.
								  destHeigth = (int)Math.round(destWidth / 1.7777777);
								  int bitmapHeightCenter = Math.round(scaledBMP.getHeight() / 2);
								  int y = bitmapHeightCenter - Math.round(destHeigth / 2);  
								  Bitmap bmCropped = Bitmap.createBitmap(scaledBMP,0,y,destWidth,destHeigth);
								  list.add(bmCropped); 
								  bitmap.recycle();
								  scaledBMP.recycle();
								  }
							  }
					   }
			   }
			   return list;
		   } catch (IOException e) {           
		       e.printStackTrace();    
		   }  
		   return null;
	   }
	   
	   /**
	    * Starts a one-shot AsyncTask. The caller sets loadPicInProgress after this returns, which
	    * is still before onPostExecute can run, because both run on the main thread.
	    */
	   private void loadPic()
	   {
		   
		   AsyncTask<String, Void, List<Bitmap>> task = new AsyncTask<String, Void, List<Bitmap>>() {			
				@Override
				protected List<Bitmap> doInBackground(String... params) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Images are sized to 1.5 times the screen width in pixels, for example 1620
					// on a display 1080 pixels wide.
					int width = (int)(metrics.widthPixels * 1.5);
					return getBitmapFromURL(width);
				}
				
				@Override
				protected void onPostExecute(final List<Bitmap> result) {
					// Cleared on every completion, with or without a result, so a later resume can
					// start a new load.
					loadPicInProgress = false;
					if(result != null) {
						// Each result replaces the whole strip, so a retry after a partial failure
						// rebuilds it instead of appending duplicates.
						horizontalScrollViewLinearLayout.removeAllViews();
						for(int i =0;i<result.size();i++){
							gallery_cell = getLayoutInflater().inflate(R.layout.gallery_cell,null);
							ImageView imageView = (ImageView)gallery_cell.findViewById(R.id.gallery_image);
							imageView.setImageBitmap(result.get(i));
							imageView.setClickable(true);
							imageView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
							        easyTracker.send(MapBuilder
							                .createEvent("ui_action",     // Event category (required)
							                             "button_press",  // Event action (required)
							                             "Case1 - Image",   // Event label
							                             null)            // Event value
							                .build()
							        );
									
									AlertDialog.Builder alert = new AlertDialog.Builder(Case1Activity.this);
									View layout =getLayoutInflater().inflate(R.layout.gallery_dialog,null);
									ImageView dialogImage = (ImageView)layout.findViewById(R.id.gallery_image);
									// Reuses the tapped cell's drawable instead of loading the
									// image again.
									ImageView image2 = (ImageView)v.findViewById(R.id.gallery_image);
									dialogImage.setImageDrawable(image2.getDrawable());
									// All dialogs share the activity's matrix fields, so once
									// touched, an image opened later takes on the pan and zoom
									// left by an earlier dialog.
									dialogImage.setOnTouchListener(onImageTouchListener);
									ImageView dialogCloseImage = (ImageView)layout.findViewById(R.id.close_image);
									alert.setView(layout);
									final AlertDialog alertDialog = alert.create();
									alertDialog.show();
									dialogCloseImage.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
								            easyTracker.send(MapBuilder
								                    .createEvent("ui_action",     // Event category (required)
								                                 "button_press",  // Event action (required)
								                                 "Case1 - Close Image Dialog",   // Event label
								                                 null)            // Event value
								                    .build()
								            );
											alertDialog.cancel();
										}
									});
								}						
							});	
							horizontalScrollViewLinearLayout.addView(gallery_cell);
						}
					    // A null result leaves this unchanged, so a batch abandoned on an
					    // IOException is also retried on the next resume.
					    loadPicComplete = !loadPicFailed;
 
					}
					super.onPostExecute(result);
				}
			};
 
			// doInBackground does not read the string argument.
			task.execute("圖片連結網址路徑");
		   
		   
	   }
	      
	    private void setCallout() {
	 
	        ImageView btnCall = (ImageView) findViewById(R.id.btnCall);
	        btnCall.setOnClickListener(new View.OnClickListener() {
	 
	            @Override
	            public void onClick(View v) {
		            easyTracker.send(MapBuilder
		                    .createEvent("ui_action",     // Event category (required)
		                                 "button_press",  // Event action (required)
		                                 "Case1 Callout",   // Event label
		                                 null)            // Event value
		                    .build()
		            );
	                // The number is read from aed when the button is clicked, not when the
	                // listener is set.
	                callout(getApplicationContext(), aed.placePhone);
	            }
	        });
	    }
	
	    /**
	     * ACTION_CALL places the call directly instead of opening the dialer. The application
	     * context is not an Activity, which is why FLAG_ACTIVITY_NEW_TASK is set. Any exception
	     * from starting the call is logged and swallowed.
	     */
	    private void callout(Context context, String number) {
	        try {
	            Intent i = new Intent();
	            i.setAction(Intent.ACTION_CALL);
	            i.setData(Uri.parse("tel:" + number));
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        } catch (Exception e) {
	            Log.e("AED - Ixdedex", e.toString());
	            e.printStackTrace();
	        }
	    }
	    private void setNavigation()
	    {
	    	
	        final ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);
	        btnNavi.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            easyTracker.send(MapBuilder
		                    .createEvent("ui_action",     // Event category (required)
		                                 "button_press",  // Event action (required)
		                                 "Case1 - Navigation",   // Event label
		                                 null)            // Event value
		                    .build()
		            );
		            // Disabled to block repeated taps while MapActivity opens. Calling
		            // setOnClickListener again, through checkNavigationButton on the next resume,
		            // makes the view clickable again.
		            btnNavi.setClickable(false);
	            	Intent intent = new Intent();
	            	intent.setClass(Case1Activity.this, MapActivity.class );
	        		Bundle bundle = new Bundle();
					bundle.putSerializable("aedModel", aed);
					intent.putExtras(bundle);
					startActivity(intent);
	            }
	        });
	    }
	    /**
	     * Shows the warning at once, and a tap only re-runs the connectivity check. If the network
	     * is back, the listener is swapped for navigation, so a second tap is needed to open the
	     * map.
	     */
	    private void setNotConnectedNavigationButton()
	    {
	    	Toast.makeText(getApplicationContext(), getString(R.string.notConnected), Toast.LENGTH_SHORT).show();
	        final ImageView btnNavi = (ImageView) findViewById(R.id.btnNavi);
	        btnNavi.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            easyTracker.send(MapBuilder
		                    .createEvent("ui_action",     // Event category (required)
		                                 "button_press",  // Event action (required)
		                                 "Case1 - Navigation But Not Connected",   // Event label
		                                 null)            // Event value
		                    .build()
		            );
	            	checkNavigationButton();
	            }
	        });
	    }
	    
	    private void checkNavigationButton()
	    {
	    	    String netType = checkNetworkInfo();
	    	    if(!NET_TYPE_DISCONNET.equals(netType))
	    	        setNavigation();	    		
	    	    else
	    		    setNotConnectedNavigationButton();
	    }

	    /**
	     * Starts a load only when connected, not yet fully loaded and not already loading, so
	     * repeated resumes never run overlapping downloads.
	     */
	    private void checkNetworkAndLoadPic()
	    {	
	    	    String netType = checkNetworkInfo();
	    	    if(!NET_TYPE_DISCONNET.equals(netType) && !loadPicComplete && !loadPicInProgress)
	    	    {
	        	    loadPic();
	        	    loadPicInProgress = true;
	    	    }
	    }
	    

	    /**
	     * 偵測網路是否連線正常
	     */
	    public String checkNetworkInfo(){
	    	// Mobile data is checked first, so with both mobile and Wi-Fi up the result is 3G. A
	    	// CONNECTING state already counts as connected, and a null NetworkInfo for either type
	    	// is skipped.
	    	String netType = NET_TYPE_DISCONNET;
	    	ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	//行動網路
	    	NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	//WIFI
	    	NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	if(mobile != null &&
	    			(mobile.getState()==NetworkInfo.State.CONNECTED||mobile.getState()==NetworkInfo.State.CONNECTING))
	    		netType = NET_TYPE_3G;
	    	else if(wifi != null&&
	    			(wifi.getState()==NetworkInfo.State.CONNECTED||wifi.getState()==NetworkInfo.State.CONNECTING))
	    		netType = NET_TYPE_WIFI;
	    	
	    	return netType;
	    }
		  /**
		   * Pan and zoom state for the dialog image. matrix is the live transform and savedMatrix
		   * a snapshot taken when a gesture starts. mode_zoom decides whether ACTION_MOVE drags,
		   * scales or does nothing.
		   */
		  private float oldDist = 1.0f; 
		  private Matrix matrix= new Matrix();
		  private Matrix savedMatrix= new Matrix();
		  private PointF startPoint= new PointF();
		  private PointF midPoint= new PointF();
		  private static final int NONE= 0;
		  private static final int DRAG= 1;
		  private static final int ZOOM= 2;
		  private int mode_zoom = NONE;

		  
		
		  /**
		   * Sends an analytics event for every touch event it receives, moves included, then
		   * applies the updated matrix to the touched image.
		   */
		  View.OnTouchListener onImageTouchListener= new View.OnTouchListener(){
		  @Override
		  public boolean onTouch(View v, MotionEvent event) {
		    easyTracker.send(MapBuilder
                    .createEvent("ui_action",     // Event category (required)
                                 "button_press",  // Event action (required)
                                 "Case1 - Title",   // Event label
                                 null)            // Event value
                    .build()
            );
		   ImageView view=(ImageView) v;
		   switch (event.getAction() & MotionEvent.ACTION_MASK) {
		   case MotionEvent.ACTION_DOWN: 
		    // Each move rebuilds the transform from this snapshot plus the total offset since
		    // touch-down, so offsets are not applied twice.
		    savedMatrix.set(matrix);
		    startPoint.set(event.getX(),event.getY());
		    mode_zoom = DRAG;
		    break;
		   case MotionEvent.ACTION_POINTER_DOWN: 
		    oldDist=spacing(event);
		   
		    // A second finger closer than 10 pixels does not start a zoom, which keeps oldDist
		    // well away from zero before it is used as a divisor.
		    if (oldDist > 10f) {
		    savedMatrix.set(matrix);
		    midPoint(midPoint, event);
		    mode_zoom = ZOOM;
		    }
		    break;
		   case MotionEvent.ACTION_UP:
		   // Lifting any finger ends the gesture; a finger still down must lift and touch again
		   // before it can drag.
		   case MotionEvent.ACTION_POINTER_UP:
		    mode_zoom= NONE;
		    break;
		   case MotionEvent.ACTION_MOVE:
		    if (mode_zoom == DRAG) {
		    matrix.set(savedMatrix);
		    matrix.postTranslate(event.getX()-startPoint.x,
		      event.getY()-startPoint.y);
		   
		    }else if (mode_zoom == ZOOM) {
		     float newDist=spacing(event);
		     if (newDist > 10f) {
		      matrix.set(savedMatrix);
		      // Example: fingers 100 pixels apart at the second touch and 150 apart now give a
		      // scale of 1.5, centred on the midpoint fixed when the gesture started.
		      float scale=newDist / oldDist;
		      matrix.postScale(scale,scale,midPoint.x,midPoint.y);
		     }
		    }
		    break;
		   }
		   view.setImageMatrix(matrix);
		   return true;
		  }
		 
		  // Distance between the first two pointers; it is called only on a second touch-down or
		  // during a zoom, when two fingers are down.
		  @SuppressLint("FloatMath")
		private float spacing(MotionEvent event) {
		   float x=event.getX(0) - event.getX(1);
		   float y=event.getY(0) - event.getY(1);
		   return FloatMath.sqrt( x* x +y * y );
		  }


		   // Writes the centre of the first two pointers into the given point, which is reused in
		   // place.
		   private void midPoint(PointF point,MotionEvent event) {
		    float x=event.getX(0) + event.getX(1);
		    float y=event.getY(0) + event.getY(1);
		    point.set(x/2,y/2);
		   }
		   
		  };
}
