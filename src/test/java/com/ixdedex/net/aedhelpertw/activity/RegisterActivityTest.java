/*
 * Drives RegisterActivity end to end against a local HTTP server that is started before each test
 * and stopped after it. A ContentProvider under the media authority serves a freshly written
 * 400x300 PNG as a gallery photo. Helpers feed a picked photo or a map spot back as activity
 * results, fill the text fields, and submit until a result dialog replaces the progress one. The
 * first test then reads the registration back from the server and compares the uploaded picture
 * bytes. Other tests cover client-side field checks, server refusal and outage, and the location
 * listener's lifecycle.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.map;
import static com.ixdedex.net.aedhelpertw.TestSupport.openCell;
import static com.ixdedex.net.aedhelpertw.TestSupport.startServer;
import static com.ixdedex.net.aedhelpertw.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Read relative to the working directory; its bytes are later compared with what the server
     * stored.
     */
    private static final File PORTRAIT = new File("stubs/server/data/Upload/AED/portrait.png");
    /**
     * Rewritten in setUp before every test, so the gallery always serves a real 400x300 PNG.
     */
    private static final File BIG = new File("target/big.png");
    private StubServer server;

    /** The gallery: one photo, its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one row whatever the URI, projection or selection, so any
            // content URI under the authority resolves to BIG's path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { BIG.getAbsolutePath() });
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI and mode are ignored; each open reads BIG read-only.
            return ParcelFileDescriptor.open(BIG, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * These remaining overrides exist only because ContentProvider declares them abstract, and
         * they do nothing.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", BIG);
        // Registers the provider under the media authority, which is the one the first test's
        // content URI names.
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    @After
    public void tearDown() {
        // The third test may replace server with a restarted one, so this stops whichever instance
        // is current.
        server.stop();
    }

    private static void pickPhoto(RegisterActivity register, Uri uri) {
        register.findViewById(R.id.selectImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The chosen URI is returned as the result's data with RESULT_OK, the shape of a reply
        // from a content picker.
        shadowOf(register).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Picks the spot on the map and waits for its address. */
    private static void pickPlace(RegisterActivity register, double lat, double lng) throws Exception {
        register.findViewById(R.id.selectPlace).performClick();
        ShadowActivity.IntentForResult request = shadowOf(register).getNextStartedActivityForResult();
        // The map screen is built from the exact request Intent, so it receives whatever extras
        // RegisterActivity sent.
        SelectMapActivity select = Robolectric.buildActivity(SelectMapActivity.class, request.intent).setup().get();
        map(select).click(new LatLng(lat, lng));
        // The code and Intent that SelectMapActivity set as its result are passed back unchanged.
        shadowOf(register).receiveResult(request.intent, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
        EditText addr = (EditText) register.findViewById(R.id.addrText);
        // The address field is filled after the result has been delivered, so the helper polls
        // until it has text.
        waitFor(() -> addr.length() > 0);
    }

    private static void fill(RegisterActivity register) {
        // The ids and values are paired by index. The address is left out because pickPlace fills
        // it.
        int[] ids = { R.id.placeName, R.id.locationDesc, R.id.name, R.id.mail };
        String[] values = { "新註冊點", "lobby", "Ming", "m@example.com" };
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** Submits; returns the status image of the result dialog. */
    private static ImageView submitForResult(RegisterActivity register) throws Exception {
        register.findViewById(R.id.tv_title_button).performClick();
        // A ProgressDialog can be the latest dialog while the upload runs, so the wait lasts until
        // a dialog of another type, the result dialog, appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.uploadstatusimg);
    }

    private static byte[] fetch(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST with the UTF-8 form as its body. A
            // null form leaves it a GET.
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return conn.getInputStream().readAllBytes();
    }

    @Test
    public void registersAedWithPhotosPlaceAndAddress() throws Exception {
        RegisterActivity register = openCell(RegisterActivity.class, 2);
        // The content URI is answered by Gallery, so this first photo is BIG. The next two are
        // files on disk.
        pickPhoto(register, Uri.parse("content://media/external/images/media/7"));
        pickPhoto(register, Uri.fromFile(new File(PORTRAIT.getParent(), "landscape.png")));
        pickPhoto(register, Uri.fromFile(PORTRAIT));
        LinearLayout gallery = (LinearLayout) register.findViewById(R.id.registerHorizontalLinearLayout);
        assertEquals(3, gallery.getChildCount());
        ImageView first = (ImageView) gallery.getChildAt(0).findViewById(R.id.register_gallery_image);
        Bitmap thumbnail = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // BIG is 400x300 and its thumbnail must be 200x150, half of each side.
        assertEquals("200x150", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        // Tapping the second thumbnail must remove it, dropping the landscape photo. This leaves
        // BIG and PORTRAIT in that order, which is the order the picture URLs are checked in
        // below.
        gallery.getChildAt(1).findViewById(R.id.register_gallery_image).performClick();
        assertEquals(2, gallery.getChildCount());

        pickPlace(register, 25.0628, 121.5341);
        String address = "台北市中山區民權東路二段109號";
        assertEquals(address, ((EditText) register.findViewById(R.id.addrText)).getText().toString());
        fill(register);
        ImageView status = submitForResult(register);
        // A successful upload shows the uploadsuccess drawable, and tapping the image must dismiss
        // the dialog.
        assertEquals(R.drawable.uploadsuccess, shadowOf(status.getDrawable()).getCreatedFromResId());
        status.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JSONArray rows = new JSONArray(new String(fetch("http://defib-service.example/api/DownloadAedData",
                "Token=t&lastModifyDate=20200101000000"), "UTF-8"));
        // Only rows changed after the given date are returned, and the fresh server holds exactly
        // one: this registration.
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("新註冊點", row.getString("placeName"));
        assertEquals(address, row.getString("placeAddress"));
        // The raw JSON values are joined so the coordinates must come back exactly as clicked on
        // the map.
        assertEquals("25.0628,121.5341", row.get("placeLat") + "," + row.get("placeLng"));
        // placePicUrl is a comma-separated list of paths relative to the service host, and index 0
        // and index 1 follow the gallery order.
        String[] pics = row.getString("placePicUrl").split(",");
        assertArrayEquals(Files.readAllBytes(BIG.toPath()), fetch("http://service.example/" + pics[0], null));
        assertArrayEquals(Files.readAllBytes(PORTRAIT.toPath()), fetch("http://service.example/" + pics[1], null));
    }

    @Test
    public void missingFieldSendsNothingAndRefusedRegistrationShowsError() throws Exception {
        RegisterActivity register = openCell(RegisterActivity.class, 2);
        pickPhoto(register, Uri.fromFile(PORTRAIT));
        pickPlace(register, 25.0628, 121.5341);
        fill(register);
        int[] required = { R.id.placeName, R.id.addrText, R.id.locationDesc, R.id.name, R.id.mail };
        // Each pass clears one required field, submits, then restores the field, so only one field
        // is empty at a time. The toast count therefore grows by one per pass: i = 1 clears
        // addrText and expects the second toast.
        for (int i = 0; i < required.length; i++) {
            EditText field = (EditText) register.findViewById(required[i]);
            String value = field.getText().toString();
            field.setText("");
            register.findViewById(R.id.tv_title_button).performClick();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(register.getString(R.string.fillAllField), ShadowToast.getTextOfLatestToast());
            // No dialog means no upload was started for the incomplete form.
            assertNull(ShadowDialog.getLatestDialog());
            field.setText(value);
        }
        // the screen lets a blank name through; the server refuses it
        ((EditText) register.findViewById(R.id.name)).setText(" ");
        assertEquals(R.drawable.uploaderror, shadowOf(submitForResult(register).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registersWithoutPhotosAndTellsWhenTheServerFails() throws Exception {
        RegisterActivity register = openCell(RegisterActivity.class, 2);
        pickPlace(register, 25.0628, 121.5341);
        fill(register);
        // Stopping the server makes the photo-less submission fail with the error image.
        server.stop();
        assertEquals(R.drawable.uploaderror, shadowOf(submitForResult(register).getDrawable()).getCreatedFromResId());
        server = startServer();
        // The reset clears the earlier error dialog; without it, submitForResult would find that
        // dialog at once and return its image.
        ShadowDialog.reset();
        assertEquals(R.drawable.uploadsuccess, shadowOf(submitForResult(register).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listensForLocationOnlyWhileShown() {
        // Built without the grid, and setup runs through resume, where one location listener must
        // be registered.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("title", "AED 資訊註冊")).setup();
        LocationManager lm = (LocationManager) register.get().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Pausing must unregister the listener, leaving none.
        register.pause();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
