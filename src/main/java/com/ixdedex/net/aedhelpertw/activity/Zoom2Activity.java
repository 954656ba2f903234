/*
 * An activity with no members of its own, so it behaves as a plain Activity.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;

public class Zoom2Activity extends Activity {
}
