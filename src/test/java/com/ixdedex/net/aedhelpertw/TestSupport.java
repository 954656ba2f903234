package com.ixdedex.net.aedhelpertw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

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
    public static final double LAT = 25.054, LNG = 121.531;

    private TestSupport() {
    }

    /** Starts the stand-in server on its shipped data and points the app's proxy at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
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
        idle();
    }

    /** The names listed around the spot, nearest first, as the nearby list shows them. */
    public static List<String> listedAround(double lat, double lng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherPlaceListActivity.class)
                .putExtra("lat", lat).putExtra("lng", lng);
        ListView list = (ListView) Robolectric.buildActivity(OtherPlaceListActivity.class, intent).setup().get()
                .findViewById(R.id.listView2);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] row = (String[]) list.getAdapter().getItem(i);
            names.add(row[0] + " " + row[3]);
        }
        return names;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
