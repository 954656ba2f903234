/*
 * Tests the data layer after MainActivity has started with a fixed location. The background
 * service must fetch AED data and news from the server and then stop itself. A single inserted AED
 * must appear in the nearby list. App configuration values must be read and updated.
 * openConnections counts the database connections still open, to check that the DAOs close what
 * they open.
 */
package com.ixdedex.net.aedhelpertw.tool;

import static com.ixdedex.net.aedhelpertw.TestSupport.LAT;
import static com.ixdedex.net.aedhelpertw.TestSupport.LNG;
import static com.ixdedex.net.aedhelpertw.TestSupport.fix;
import static com.ixdedex.net.aedhelpertw.TestSupport.listedAround;
import static com.ixdedex.net.aedhelpertw.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDebug;

import com.ixdedex.net.aedhelpertw.TestSupport;
import com.ixdedex.net.aedhelpertw.activity.MainActivity;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        // The location is fixed before MainActivity is set up, so the activity starts with it.
        fix(LAT, LNG);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The database connections left open. */
    private static int openConnections() {
        int open = 0;
        for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats) {
            // Every dbStats entry whose name contains database.db counts, so 0 means no connection
            // to that file is left open.
            open += stats.dbName.contains("database.db") ? 1 : 0;
        }
        return open;
    }

    @Test
    public void backgroundServiceUpdatesDataAndNewsThenStopsItself() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            // startCommand(0, 1) delivers one start with no flags and start id 1.
            BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
            // The test waits until the service calls stopSelf, which marks the update as finished.
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            // The server stops even when the wait fails.
            server.stop();
        }
        assertEquals("臺北市立圖書館長安分館 週二至週六 08:30-21:00", listedAround(LAT, LNG).get(1));
        assertEquals(4, new AEDNewsDAO(app).queryAEDNews().size());
        assertEquals(0, openConnections());
    }

    @Test
    public void insertSingleAedIsListedNearby() {
        AEDModel aed = new AEDModel();
        aed.aedId = 500;
        aed.placeName = "南京松江郵局";
        // Moving 0.0005 degrees of latitude north, about 55 m, keeps the AED close enough to be
        // listed first.
        aed.placeLat = LAT + 0.0005;
        aed.placeLng = LNG;
        aed.locationTime = "週一至週五 08:00-18:00";
        aed.source = 2;
        aed.isActive = true;
        new AEDDetailDAO(app).insertSingleAED(aed);
        assertEquals("南京松江郵局 週一至週五 08:00-18:00", listedAround(LAT, LNG).get(0));
    }

    @Test
    public void appConfigValuesAreReadAndUpdated() {
        AppConfigDAO config = new AppConfigDAO(app);
        assertEquals("20140601000000", config.queryAppValue("lastModifyDate"));
        config.updateAppConfig("lastModifyDate", "20150101000000");
        assertEquals("20150101000000", config.queryAppValue("lastModifyDate"));
        // A key that is not stored reads as an empty string, not null.
        assertEquals("", config.queryAppValue("noSuchKey"));
        assertEquals(0, openConnections());
    }
}
