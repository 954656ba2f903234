/*
 * Robolectric tests for NewSettingsActivity and the update code it exposes. They cover a manual
 * update that downloads AED rows and training news from the StubServer, and refused, malformed or
 * failed downloads that store nothing. They also cover the background-update toggle that starts
 * and stops BackgroundService, and the proxy preferences. Each test starts the server, gives a GPS
 * fix and builds MainActivity once before anything else. Results are checked through
 * PreferencesHelper and through TestSupport.listedAround, which reads the nearby list.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.LAT;
import static com.ixdedex.net.aedhelpertw.TestSupport.LNG;
import static com.ixdedex.net.aedhelpertw.TestSupport.fix;
import static com.ixdedex.net.aedhelpertw.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.TestSupport;
import com.ixdedex.net.aedhelpertw.model.AEDModel;
import com.ixdedex.net.aedhelpertw.tool.BackgroundService;
import com.ixdedex.net.aedhelpertw.tool.ConnectServer;
import com.ixdedex.net.aedhelpertw.tool.PreferencesHelper;
import com.ixdedex.stubserver.StubServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same preferences the settings screen shows.
     */
    private final PreferencesHelper prefs = new PreferencesHelper(app);

    @Before
    public void startApp() throws Exception {
        server = TestSupport.startServer();
        fix(LAT, LNG);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NewSettingsActivity openSettings() {
        Intent intent = new Intent(app, NewSettingsActivity.class).putExtra("title", "設定");
        return Robolectric.buildActivity(NewSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void manualUpdateStoresNewDataAndNewsAndShowsTheTime() throws Exception {
        NewSettingsActivity settings = openSettings();
        Preference manual = settings.findPreference(NewSettingsActivity.KEY_PREF_MANUAL_UPDATE);
        // The summary is the stored time plus eight hours (see below), so this one comes from a
        // stored value of 20140601000000.
        assertEquals("2014-06-01 08:00:00", manual.getSummary());
        // Calls the click listener directly; the update finishes later, so the toast is awaited
        // with waitFor.
        manual.getOnPreferenceClickListener().onPreferenceClick(manual);
        // Two is the number of rows the server returns for this lastModifyDate, the same two that
        // are parsed in the next test.
        waitFor(() -> "已更新[2]筆資料".equals(ShadowToast.getTextOfLatestToast()));

        assertNotEquals(PreferencesHelper.SHIPPED_DATA_TIME, prefs.loadPreferencesLastUpdateNewsTime());
        Calendar shown = Calendar.getInstance();
        shown.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(prefs.loadPreferencesLastUpdateTime()));
        // Applies the display rule: the summary is the stored yyyyMMddHHmmss time plus eight
        // hours.
        shown.add(Calendar.HOUR, 8);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shown.getTime()), manual.getSummary());
        // The stored time plus eight hours lies within a minute of the device clock, so the stored
        // time is taken when the update runs.
        assertTrue(Math.abs(shown.getTimeInMillis() - System.currentTimeMillis()) < 60000);

        List<String> names = TestSupport.listedAround(LAT, LNG);
        // Seven places instead of the six shipped: one new place is now second nearest, and 行天宮
        // has changed hours.
        assertEquals("臺北市立圖書館長安分館 週二至週六 08:30-21:00", names.get(1));
        assertTrue(names.contains("行天宮 每日 04:00-22:30"));
        assertEquals(7, names.size());

        Intent news = new Intent(app, TrainingInfoListActivity.class).putExtra("title", "AED 訓練資訊");
        ListView newsList = (ListView) Robolectric.buildActivity(TrainingInfoListActivity.class, news).setup().get()
                .findViewById(R.id.listView2);
        // The news download stored four training entries, which TrainingInfoListActivity lists.
        assertEquals(4, newsList.getAdapter().getCount());
    }

    @Test
    public void refusedOrFailedUpdateStoresNothing() throws Exception {
        String url = "http://defib-service.example/api/DownloadAedData";
        // A request with only lastModifyDate and no token; the server refuses it, and
        // parseIntoList returns an empty list rather than throwing.
        HttpPost noToken = new HttpPost(url);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("lastModifyDate", "20140601000000"));
        noToken.setEntity(new UrlEncodedFormEntity(params));
        List<AEDModel> refused = NewSettingsActivity.parseIntoList(ConnectServer.postURL(url, noToken));
        assertEquals(0, refused.size());
        // an answer with a malformed row is not stored in part, so the update brings it all again
        String rows = ConnectServer.postURL(url, NewSettingsActivity.initPost(url, "20140601000000"));
        assertEquals(2, NewSettingsActivity.parseIntoList(rows).size());
        // Appending an empty object before the closing bracket makes one row malformed, and the
        // whole list comes back empty.
        assertEquals(0, NewSettingsActivity.parseIntoList(rows.substring(0, rows.lastIndexOf(']')) + ",{}]").size());

        // With the server gone, both updates return 0, the stored update time stays the shipped
        // one and the list still holds the six shipped places.
        server.stop();
        assertEquals(0, NewSettingsActivity.updateDb(app));
        assertEquals(0, NewSettingsActivity.updateNews(app));
        assertEquals(PreferencesHelper.SHIPPED_DATA_TIME, prefs.loadPreferencesLastUpdateTime());
        assertEquals(6, TestSupport.listedAround(LAT, LNG).size());
    }

    @Test
    public void autoUpdateToggleStartsAndStopsTheService() {
        NewSettingsActivity settings = openSettings();
        CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference(NewSettingsActivity.KEY_PREF_UPDATE_IN_BACKGROUND);
        // Clears services started earlier, since MainActivity also starts BackgroundService, so
        // getNextStartedService below sees only the one the toggle started.
        shadowOf(app).clearStartedServices();
        // Unchecking stops BackgroundService; checking starts it again.
        auto.setChecked(false);
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        auto.setChecked(true);
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void proxyPreferencesSetTheSystemProperties() {
        openSettings();
        // With the settings screen open, changing the proxy preferences writes the JVM properties
        // http.proxyHost and http.proxyPort, the same ones startServer sets.
        prefs.setPreferencesproxyHost("proxy.example");
        prefs.setPreferencesproxyPort("3128");
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
    }
}
