/*
 * Robolectric tests for MainActivity: the map of nearby AEDs, its three tabs, the 119 and place
 * calls, location listening across pause and resume, recovery from an empty database, and the
 * map's resize animation. Most tests give a GPS fix before building the activity. Without one, the
 * activity asks for a spot through SelectMapActivity and shows the same AEDs once that result
 * arrives. No StubServer is started in these tests.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.LAT;
import static com.ixdedex.net.aedhelpertw.TestSupport.LNG;
import static com.ixdedex.net.aedhelpertw.TestSupport.fix;
import static com.ixdedex.net.aedhelpertw.TestSupport.map;
import static com.ixdedex.net.aedhelpertw.TestSupport.tab;
import static com.ixdedex.net.aedhelpertw.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.tool.AnimationMapOpenClose;
import com.ixdedex.net.aedhelpertw.tool.BackgroundService;
import com.ixdedex.net.aedhelpertw.tool.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The nearby AEDs of the shipped database: markers by source, nearest two in tabs 1 and 2, all in tab 3. */
    private static void assertShowsAedsAroundTaipei(MainActivity main) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map(main).getMarkers()) {
            titles.add(marker.getTitle());
            // A title containing a hyphen marks an official entry, which must use the official
            // icon; any other title gets the folk icon.
            boolean official = marker.getTitle().contains("-");
            assertEquals(marker.getTitle(), official ? R.drawable.map_icon_offical : R.drawable.map_icon_folk,
                    marker.getIcon().getResourceId());
        }
        // six active AEDs in the box; the inactive one and the one in Kaohsiung are left out
        assertEquals(6, titles.size());
        assertTrue(titles.contains("長安里辦公處"));
        Activity tab1 = tab(main, 0);
        assertTrue(tab1 instanceof Case1Activity);
        assertEquals("捷運松江南京站", text(tab1, R.id.textView0));
        assertEquals("158公尺", text(tab1, R.id.textView2));
        assertEquals("資料來源：衛生福利部", text(tab1, R.id.textView6));
        Activity tab2 = tab(main, 1);
        assertEquals("長安里辦公處", text(tab2, R.id.textView0));
        assertEquals("資料來源：民眾提供", text(tab2, R.id.textView6));
        ListView list = (ListView) tab(main, 2).findViewById(R.id.listView2);
        // Nearest first; tabs 1 and 2 show the first two of these.
        String[] expected = { "捷運松江南京站", "長安里辦公處", "台北市中山區公所", "行天宮", "臺北小巨蛋", "台北市立聯合醫院中興院區" };
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((String[]) list.getAdapter().getItem(i))[0]);
        }
    }

    @Test
    public void withGpsFixShowsNearbyAedsAndStartsBackgroundUpdate() {
        fix(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The camera centres on the fix itself, not on an AED.
        assertEquals(new LatLng(LAT, LNG).toString(), map(main).getCameraTarget().toString());
        assertShowsAedsAroundTaipei(main);
        // Building MainActivity with a fix also starts BackgroundService, the next service started
        // through the application.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void withoutGpsFixPicksSpotOnMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("無法取得目前位置 \n請在地圖上選擇位置", ShadowToast.getTextOfLatestToast());
        // With no fix there is no search, so the map has no markers.
        assertEquals(0, map(main).getMarkers().size());
        ShadowActivity shadow = shadowOf((Activity) main);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(SelectMapActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);

        SelectMapActivity select = Robolectric.buildActivity(SelectMapActivity.class, request.intent).setup().get();
        // A single click on the picking map both chooses the spot and finishes the screen with
        // RESULT_OK.
        map(select).click(new LatLng(LAT, LNG));
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Delivers the result to MainActivity as the platform would for the matching request; it
        // then shows the same AEDs as it does with a GPS fix.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        assertShowsAedsAroundTaipei(main);
    }

    @Test
    public void callsGoTo119AndToThePlace() {
        fix(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // button2 dials 119 with ACTION_CALL, which places the call directly instead of opening
        // the dialer.
        main.findViewById(R.id.button2).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:119", call.getDataString());

        // btnCall in tab 1 calls the phone number of the nearest AED.
        tab(main, 0).findViewById(R.id.btnCall).performClick();
        call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-25001234", call.getDataString());
    }

    @Test
    public void copiesShippedDatabaseAgainWhenAnEarlierCopyLeftItEmpty() {
        // Opening the database through DBHelper first leaves it empty; MainActivity must still
        // copy the shipped data in and show the same AEDs.
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
        fix(LAT, LNG);
        assertShowsAedsAroundTaipei(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void listensForLocationOnlyWhileShown() {
        fix(LAT, LNG);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // One listener while the activity is shown; pausing removes it, and resuming adds back
        // exactly one, not a second.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        main.pause();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        main.resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void mapAnimationResizesAViewOfAnyLayout() {
        View view = new View(RuntimeEnvironment.getApplication());
        // LinearLayout params with a height of 0 check that the animation sets the height on
        // whatever LayoutParams the view has.
        new LinearLayout(RuntimeEnvironment.getApplication()).addView(view, new LinearLayout.LayoutParams(10, 0));
        AnimationMapOpenClose animation = new AnimationMapOpenClose(view, 100, 0, 200);
        // initialize gives the sizes, setStartTime(0) pins the clock, and getTransformation(50)
        // applies the animation at 50 ms, which must leave the height at 100.
        animation.initialize(10, 0, 10, 0);
        animation.setStartTime(0);
        animation.getTransformation(50, new Transformation());
        assertEquals(100, view.getLayoutParams().height);
    }
}
