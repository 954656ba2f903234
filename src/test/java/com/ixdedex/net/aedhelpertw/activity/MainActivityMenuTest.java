/*
 * Checks MainActivity's options menu by asking for the options panel directly, as the window does
 * when the menu key is pressed, and expects one item, action_settings, with its title. A GPS fix
 * is given first, so MainActivity starts without sending the user to pick a spot on the map.
 */
package com.ixdedex.net.aedhelpertw.activity;

import static com.ixdedex.net.aedhelpertw.TestSupport.LAT;
import static com.ixdedex.net.aedhelpertw.TestSupport.LNG;
import static com.ixdedex.net.aedhelpertw.TestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.Window;

import com.ixdedex.net.aedhelpertw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    @Test
    public void optionsMenuHasSettings() {
        fix(LAT, LNG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        // what the window asks when the menu key opens the options panel
        assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals(1, menu.size());
        assertEquals("設定", menu.findItem(R.id.action_settings).getTitle().toString());
    }
}
