package com.ixdedex.net.aedhelpertw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import com.ixdedex.net.aedhelpertw.activity.MainActivity;
import com.ixdedex.net.aedhelpertw.activity.OtherInformationActivity;
import com.ixdedex.net.aedhelpertw.activity.OtherPlaceListActivity;

import com.ixdedex.stubserver.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stand-in server behind the app's proxy, a GPS fix, waiting for the app. */
public final class TestSupport {
    /**
     * The distances the tests expect, such as 158公尺, are measured from this spot.
     */
    public static final double LAT = 25.054, LNG = 121.531;

    private TestSupport() {
    }

    /** Starts the stand-in server on its shipped data and points the app's proxy at it. */
    public static StubServer startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back through port(); the data path is
        // relative to the working directory.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        // Plain HTTP requests to any host go through this proxy, so they reach the local server.
        // These are JVM-wide properties, and every call overwrites them with the new port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Gives the phone a GPS fix. */
    public static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main looper so the app's location listeners have the fix before this returns.
        idle();
    }

    /** The names listed around the spot, nearest first, as the nearby list shows them. */
    public static List<String> listedAround(double lat, double lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherPlaceListActivity.class)
                .putExtra("lat", lat).putExtra("lng", lng);
        // setup() runs the activity up to resume, so the adapter is filled.
        ListView list = (ListView) Robolectric.buildActivity(OtherPlaceListActivity.class, intent).setup().get()
                .findViewById(R.id.listView2);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] row = (String[]) list.getAdapter().getItem(i);
            // row[0] is the place name and row[3] the hours, which the tests expect after it.
            names.add(row[0] + " " + row[3]);
        }
        return names;
    }

    public static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Shows the main screen's tab (0 to 2) and returns its activity. */
    public static Activity tab(MainActivity main, int index) {
        main.getTabHost().setCurrentTab(index);
        idle();
        // Tab index 0 to 2 is held under the ids "tab1" to "tab3".
        return main.getLocalActivityManager().getActivity("tab" + (index + 1));
    }

    /** The activity that was started next, which must be of the expected class. */
    public static Intent nextStarted(Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The main screen's button1 opens the other-information grid. */
    public static OtherInformationActivity openGrid() {
        fix(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button1).performClick();
        // This reads the intents started through the main activity itself, not through the
        // application.
        Intent intent = shadowOf((Activity) main).getNextStartedActivity();
        return Robolectric.buildActivity(OtherInformationActivity.class, intent).setup().get();
    }

    /** Taps the row or cell of the list or grid; returns the Intent that it started. */
    public static Intent tap(Activity activity, int listId, int position) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        // getView builds a fresh row view; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen of the grid's cell as the app does. */
    public static <T extends Activity> T openCell(Class<T> screen, int position) {
        Intent intent = tap(openGrid(), R.id.other_information_gridview, position);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A touch on the title bar closes the screen when the finger lifts, not before. */
    public static void assertClosesByTitle(Activity activity) {
        View title = activity.findViewById(R.id.tv_title);
        // The arguments are downTime, eventTime, action, x, y and metaState; both events land at
        // 0,0.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(activity.isFinishing());
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(activity.isFinishing());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, with the main looper idled each round so posted
        // results get handled.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a timeout fails with a message.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
