// The app's start: runs activity.MainActivity under Robolectric as a phone would and prints what
// the screen shows. The device's GPS fix comes from -Dlat/-Dlng; with none given there is no fix.
// The stand-in server (stubs/server) starts too, and the app's proxy points at it.
package com.ixdedex.net.aedhelpertw.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.activity.MainActivity;
import com.ixdedex.stubserver.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's runner simulates the Android framework on the JVM; start() is the class's only
 * test and reports through printed lines, not assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back by port() below.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        // ConnectServer routes through ProxySelector.getDefault(), which reads these properties,
        // so its posts reach the local server. They must be set before the activity is built.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        String lat = System.getProperty("lat");
        String lng = System.getProperty("lng");
        // A fix needs both -Dlat and -Dlng; a value that isn't a number makes parseDouble throw
        // and ends the run.
        if (lat != null && lng != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(lat));
            fix.setLongitude(Double.parseDouble(lng));
            fix.setTime(System.currentTimeMillis());
            // The shadow LocationManager keeps this as the GPS provider's last known location and
            // tells any registered listeners.
            shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // setup() runs create, start, postCreate, resume and visible in order, so the screen is
        // complete before it is inspected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        System.out.println("== map markers");
        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.map);
        // Any icon other than the map_icon_offical resource prints as folk.
        for (Marker marker : map.getMap().getMarkers()) {
            System.out.println("  " + marker.getTitle() + " | " + marker.getSnippet() + " | "
                    + (marker.getIcon().getResourceId() == R.drawable.map_icon_offical ? "official" : "folk"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        android.content.Intent next = shadowOf((Activity) main).getNextStartedActivity();
        if (next != null) {
            System.out.println("== opened: " + next.getComponent().getClassName());
        }
        // Selecting each tab makes TabHost create its child activity. The loop expects the ids
        // tab1, tab2 and so on; an id with no activity gives null, so getClass() throws.
        for (int tab = 0; tab < main.getTabWidget().getTabCount(); tab++) {
            main.getTabHost().setCurrentTab(tab);
            settle();
            Activity child = main.getLocalActivityManager().getActivity("tab" + (tab + 1));
            System.out.println("== tab " + (tab + 1) + ": " + child.getClass().getSimpleName());
            printTexts(child.getWindow().getDecorView(), "  ");
        }
        server.stop();
    }

    /** Lets the app's background work (photo downloads) finish and its results reach the screen. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 100 ms sleep and a main-looper idle give background threads about two
        // seconds to finish and their posted results time to run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view, String indent) {
        // Rows come from the adapter, not from child views, so rows scrolled off screen print too;
        // each item must be a String[].
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + String.join(" | ", (String[]) list.getAdapter().getItem(i)));
            }
        } else if (view instanceof LinearLayout && view.getId() == R.id.case2_linearLayout) {
            // This is tested before the general ViewGroup branch, so the photo strip prints only
            // its child count instead of being walked.
            System.out.println(indent + "photos: " + ((LinearLayout) view).getChildCount());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
