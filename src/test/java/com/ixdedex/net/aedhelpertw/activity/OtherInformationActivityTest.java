/*
 * Checks the screens reached from the other-information grid under Robolectric. The grid has seven
 * cells, and each cell's Intent names its activity and carries a title extra. The screen opened
 * from each cell must show that title and its content (strings, list rows or a loaded WebView
 * page), and each screen must close through its title bar. Shared helpers from TestSupport open
 * the grid or a given cell, tap items and read TextView text.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.assertClosesByTitle;
import static com.ixdedex.net.aedhelpertw.TestSupport.openCell;
import static com.ixdedex.net.aedhelpertw.TestSupport.openGrid;
import static com.ixdedex.net.aedhelpertw.TestSupport.tap;
import static com.ixdedex.net.aedhelpertw.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.tool.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OtherInformationActivityTest {
    /** Each named TextView of the layout shows the string of the same name. */
    private static void assertShowsStrings(Activity activity, String... names) {
        for (String name : names) {
            // getIdentifier returns 0 when no id or string of that name exists, so getString(0)
            // throws and the test fails on a missing resource before any comparison runs.
            int view = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            int string = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
            // The resource name is the assertion message, so a mismatch reports which field
            // differs.
            assertEquals(name, activity.getString(string), text(activity, view));
        }
    }

    @Test
    public void gridOpensEachScreenWithItsTitle() {
        OtherInformationActivity grid = openGrid();
        assertEquals(grid.getIntent().getStringExtra("title"), text(grid, R.id.tv_title));
        // The grid must hold exactly seven cells because the loop below taps positions 0 to 6 and
        // pairs each with the screens and titles arrays by index.
        assertEquals(7, ((GridView) grid.findViewById(R.id.other_information_gridview)).getAdapter().getCount());
        Class<?>[] screens = { StepActivity.class, UsageActivity.class, RegisterActivity.class,
                TrainingInfoListActivity.class, DisclaimActivity.class, AboutActivity.class, NewSettingsActivity.class };
        String[] titles = { "叫叫 CABD 步驟", "AED 使用方式", "AED 資訊註冊", "AED 訓練資訊", "免責聲明", "關於我們", "設定" };
        // Position i must start screens[i] with titles[i]. For example, i = 3 must start
        // TrainingInfoListActivity titled with the fourth title, and the later tests open each
        // screen by this same cell index.
        for (int i = 0; i < screens.length; i++) {
            Intent intent = tap(grid, R.id.other_information_gridview, i);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(titles[i], intent.getStringExtra("title"));
        }
        assertClosesByTitle(grid);
    }

    @Test
    public void stepsShowTheCabdSequence() {
        StepActivity step = openCell(StepActivity.class, 0);
        assertEquals("叫叫 CABD 步驟", text(step, R.id.tv_title));
        assertShowsStrings(step, "step1Title", "step1Content", "step2Title", "step2Content", "step3Title",
                "step3Title2", "step3Content1", "step3Content2", "step3Content3", "step4Title", "step4Content",
                "step5Title", "step5Content", "step6Title", "step6Content");
        // Both of the first two step titles start with the same character, so only the order of
        // the titles, not their set, tells the steps apart. For example, i = 2 requires step3Title
        // to start with "C".
        String[] order = { "叫", "叫", "C", "A", "B", "D" };
        int[] titles = { R.id.step1Title, R.id.step2Title, R.id.step3Title, R.id.step4Title, R.id.step5Title,
                R.id.step6Title };
        for (int i = 0; i < order.length; i++) {
            assertTrue(text(step, titles[i]).startsWith(order[i]));
        }
        assertClosesByTitle(step);
    }

    @Test
    public void usageShowsOpenAttachPlugShock() {
        UsageActivity usage = openCell(UsageActivity.class, 1);
        assertEquals("AED 使用方式", text(usage, R.id.tv_title));
        assertShowsStrings(usage, "usageStep1Title", "usageStep1Content", "usageStep2Title", "usageStep2Content",
                "usageStep3Title", "usageStep3Content", "usageStep4Title", "usageStep4Content");
        int[] titles = { R.id.usageStep1Title, R.id.usageStep2Title, R.id.usageStep3Title, R.id.usageStep4Title };
        for (int i = 0; i < titles.length; i++) {
            // substring(i, i + 1) is the i-th character of the four-character string, so
            // usageStep1Title must end with its first character and usageStep4Title with its last.
            // The loop bound of four matches that length, and i = 4 would throw.
            assertTrue(text(usage, titles[i]).endsWith("開貼插電".substring(i, i + 1)));
        }
        assertClosesByTitle(usage);
    }

    @Test
    public void trainingListShowsNewsAndOpensTheTappedOne() {
        TrainingInfoListActivity training = openCell(TrainingInfoListActivity.class, 3);
        assertEquals("AED 訓練資訊", text(training, R.id.tv_title));
        ListView list = (ListView) training.findViewById(R.id.listView2);
        // the shipped news, by sort (postDate newest first within a sort); the July row is not shipped
        String[][] expected = { { "衛福部推動公共場所設置AED", "衛生福利部", "2014-03-10" },
                { "CPR+AED急救教育訓練開課", "臺北市政府消防局", "2014-04-15" },
                { "AED安心場所認證名單公布", "衛生福利部", "2014-05-20" } };
        // The adapter count must equal the three expected rows, so a news item beyond them fails
        // here rather than passing unchecked.
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // Rows are built straight from the adapter with no recycled view, so the check does
            // not depend on which rows the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], text(row, R.id.list_other_place_text1));
            assertEquals(expected[i][1], text(row, R.id.list_other_place_text2));
            assertEquals(expected[i][2], text(row, R.id.list_other_place_text3));
        }
        // Tapping index 1, the second row, must target the page numbered 2, tying the row position
        // to its item's link.
        Intent intent = tap(training, R.id.listView2, 1);
        // The Intent from the tap is replayed into a freshly built web activity, so that activity
        // sees exactly the extras the list sent.
        TrainingInfoWebViewActivity web = Robolectric.buildActivity(TrainingInfoWebViewActivity.class, intent).setup().get();
        assertEquals("http://www.example.org/news/2",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("返回", text(web, R.id.tv_title));
        assertClosesByTitle(web);
        // The web screen is closed before the list, in the order a user would leave them.
        assertClosesByTitle(training);
    }

    @Test
    public void disclaimerShowsItsPage() {
        DisclaimActivity disclaim = openCell(DisclaimActivity.class, 4);
        assertEquals("免責聲明", text(disclaim, R.id.tv_title));
        // The disclaimer is loaded as data with a base URL rather than by URL, so the shadow
        // records it through getLastLoadDataWithBaseURL.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) disclaim.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        // The base URL must be the asset root so that relative references inside the HTML resolve
        // against the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<h3>免責聲明</h3>"));
        assertClosesByTitle(disclaim);
    }

    @Test
    public void aboutShowsTheAboutPage() throws Exception {
        AboutActivity about = openCell(AboutActivity.class, 5);
        assertEquals("關於我們", text(about, R.id.tv_title));
        String url = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is the failure message, so a wrong scheme or path shows the actual value.
        assertTrue(url, url.startsWith("file:///android_asset/"));
        String page = FileUtil.convertStreamToString(
                about.getAssets().open(url.substring("file:///android_asset/".length())));
        assertTrue(page.contains("AED 小幫手"));
        assertClosesByTitle(about);
    }
}
