/*
 * Robolectric tests for the AED detail screens, MapActivity and OtherPlaceActivity, which is
 * reached from the nearby list. Each test starts a StubServer through TestSupport, which points
 * the http proxy system properties at it, and gives the phone a GPS fix at LAT, LNG before any
 * screen is built. Photos load on background threads, so checks on them go through waitFor, which
 * idles the main looper between polls.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.LAT;
import static com.ixdedex.net.aedhelpertw.TestSupport.LNG;
import static com.ixdedex.net.aedhelpertw.TestSupport.fix;
import static com.ixdedex.net.aedhelpertw.TestSupport.assertClosesByTitle;
import static com.ixdedex.net.aedhelpertw.TestSupport.map;
import static com.ixdedex.net.aedhelpertw.TestSupport.nextStarted;
import static com.ixdedex.net.aedhelpertw.TestSupport.startServer;
import static com.ixdedex.net.aedhelpertw.TestSupport.tab;
import static com.ixdedex.net.aedhelpertw.TestSupport.text;
import static com.ixdedex.net.aedhelpertw.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.stubserver.StubServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The AED detail screens with their photos, the big map and the nearby list. */
@RunWith(RobolectricTestRunner.class)
public class AedDetailsTest {
    /**
     * The shadow of this application records activities started through it; the no-network test
     * reads it to check that none was started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The fix comes before any MainActivity is built, since the detail screens show distances
        // from the current location.
        fix(LAT, LNG);
    }

    @After
    public void tearDown() {
        // failedPhotosLoadAgainOnResume replaces the server field with a new server, so this stops
        // whichever one is running last.
        server.stop();
    }

    /**
     * Compares textView0 to textView7 in order with expected; fewer than eight values throw
     * ArrayIndexOutOfBoundsException, and extra ones are ignored.
     */
    private static void assertTexts(Activity activity, String... expected) {
        int[] ids = { R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
                R.id.textView5, R.id.textView6, R.id.textView7 };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(activity, ids[i]));
        }
    }

    /** Waits for the photos: each a strip of 1.5 screen widths at 16:9; the first opens the zoom dialog. */
    private static void assertGallery(Activity activity, int photos) throws InterruptedException {
        LinearLayout gallery = (LinearLayout) activity.findViewById(R.id.case2_linearLayout);
        // waitFor polls up to 100 times at 50 ms, about five seconds, before failing with "timed
        // out".
        waitFor(() -> gallery.getChildCount() == photos);
        // Example: a 720-pixel-wide display gives a width of 1080 and a height of Math.round(1080
        // / 1.7777777) = 608.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 1.5);
        for (int i = 0; i < photos; i++) {
            Bitmap photo = bitmap(gallery.getChildAt(i).findViewById(R.id.gallery_image));
            assertEquals(width, photo.getWidth());
            assertEquals(Math.round(width / 1.7777777), photo.getHeight());
        }
        ImageView first = (ImageView) gallery.getChildAt(0).findViewById(R.id.gallery_image);
        first.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // assertSame shows that the dialog displays the very Bitmap object of the gallery's first
        // photo, not a reloaded or rescaled copy.
        assertSame(bitmap(first), bitmap(dialog.findViewById(R.id.gallery_image)));
        dialog.findViewById(R.id.close_image).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable; any other drawable makes the cast throw
     * ClassCastException.
     */
    private static Bitmap bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void nearestShowsDetailsAndPhotosWithZoom() throws Exception {
        // tab() switches the TabHost, idles the looper and returns the child activity registered
        // as tab1.
        Activity case1 = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        assertTexts(case1, "捷運松江南京站", "松江南京站 詢問處", "158公尺", "台北市中山區松江路126號",
                "每日 06:00-24:00", "4號出口旁詢問處", "資料來源：衛生福利部", "02-25001234");
        // placePicUrl "landscape,portrait" and locationPicUrl "portrait": scaled and cropped
        assertGallery(case1, 3);
    }

    @Test
    public void mapShowsAedFromNavigationOrLastLocationFromMainMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btnNavi in tab 1 starts MapActivity with the nearest AED, so the map shows one marker
        // with its name and address and is centred on its coordinates.
        tab(main, 0).findViewById(R.id.btnNavi).performClick();
        Intent intent = nextStarted(MapActivity.class);
        GoogleMap map = map(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("捷運松江南京站", marker.getTitle());
        assertEquals("台北市中山區松江路126號", marker.getSnippet());
        assertEquals(new LatLng(25.0551, 121.532).toString(), map.getCameraTarget().toString());
        assertTrue(map.isMyLocationEnabled());

        // A click on MainActivity's own map starts MapActivity with no extras; that map shows no
        // marker and is centred on the last GPS fix.
        map(main).click(new LatLng(25.06, 121.54));
        intent = nextStarted(MapActivity.class);
        assertNull(intent.getExtras());
        map = map(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
        assertEquals(0, map.getMarkers().size());
        assertEquals(new LatLng(LAT, LNG).toString(), map.getCameraTarget().toString());
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void withoutNetworkToastsAndNavigationChecksAgain() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only the mobile NetworkInfo is marked disconnected; the toast below shows that this is
        // enough for the screen to see no network.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        Activity case2 = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        assertEquals("網路未連線", ShadowToast.getTextOfLatestToast());
        // Counted after the tab's own toast, so each later toast adds exactly one.
        int toasts = ShadowToast.shownToastCount();
        View navi = case2.findViewById(R.id.btnNavi);
        navi.performClick();
        // Without a network, navigation shows one more toast and starts nothing.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
        navi.performClick(); // checks again: navigation is back
        // No toast is shown once the network is back.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        navi.performClick();
        AEDModel aed = (AEDModel) nextStarted(MapActivity.class).getSerializableExtra("aedModel");
        // Tab 2 holds the second-nearest AED, the one MainActivityTest also expects in tab 2.
        assertEquals("長安里辦公處", aed.placeName);
    }

    @Test
    public void nearbyListOpensPlaceWhoseTitleBarCloses() throws Exception {
        Activity tab3 = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        ListView list = (ListView) tab3.findViewById(R.id.listView2);
        // Short distances show in metres and longer ones in whole kilometres: row 3 is 行天宮, which
        // its detail screen shows as 1039公尺, while the list shows 1公里.
        String[] distances = { "158公尺", "416公尺", "685公尺", "1公里", "1公里", "2公里" };
        for (int i = 0; i < distances.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(distances[i], text(row, R.id.list_other_place_text2));
        }
        // Taps the fourth row; performItemClick needs a row view, so one is built from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent intent = nextStarted(OtherPlaceActivity.class);
        Activity place = Robolectric.buildActivity(OtherPlaceActivity.class, intent).setup().get();
        assertEquals("附近 AED 列表", text(place, R.id.tv_title));
        assertTexts(place, "行天宮", "行天宮 服務處", "1039公尺", "台北市中山區民權東路二段109號",
                "每日 04:00-22:00", "正殿右側服務處", "資料來源：衛生福利部", "02-25021234");
        assertGallery(place, 1);

        assertClosesByTitle(place);
    }

    /**
     * Reads loadPicInProgress by reflection from the screen's own class, since getDeclaredField
     * does not search superclasses; any lookup or access failure becomes an AssertionError and
     * fails the test.
     */
    private static boolean loading(Activity screen) {
        try {
            return screen.getClass().getDeclaredField("loadPicInProgress").getBoolean(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A photo that fails is left out, and all photos are loaded again when the screen resumes. */
    @Test
    public void failedPhotosLoadAgainOnResume() throws Exception {
        // One loadable photo and one missing path: once the server is up, the gallery ends with
        // one child, so the failed photo is left out rather than shown empty.
        AEDModel aed = new AEDModel();
        aed.placePicUrl = "Upload/AED/landscape.png,Upload/AED/missing.png";
        for (Class<? extends Activity> screen : Arrays.asList(Case1Activity.class, Case2Activity.class, OtherPlaceActivity.class)) {
            // Stopped before each screen is built, so its first load fails entirely and the
            // gallery stays empty.
            server.stop();
            Intent intent = new Intent(app, screen).putExtra("aedModel", aed).putExtra("title", "");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            LinearLayout gallery = (LinearLayout) controller.get().findViewById(R.id.case2_linearLayout);
            // Waits on the flag rather than on the child count, because the expected count here is
            // zero and would hold at once.
            waitFor(() -> !loading(controller.get()));
            assertEquals(0, gallery.getChildCount());
            // startServer sets the proxy port again, since the new server binds a fresh port (0
            // asks for any free one).
            server = startServer();
            // Resumed twice: one child after the second pass shows that reloading replaces the
            // gallery's photos rather than appending to them, which would give two.
            for (int resume = 0; resume < 2; resume++) {
                controller.pause().resume();
                waitFor(() -> !loading(controller.get()));
                assertEquals(screen.getSimpleName(), 1, gallery.getChildCount());
            }
        }
    }
}
