/*
 * Shows a map with the location layer; the first tap ends the activity with RESULT_OK and the
 * tapped point in the double extras "lat" and "lng".
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixdedex.net.aedhelpertw.R;

/** Lets the user pick a spot on the map; returns its lat/lng. */
public class SelectMapActivity extends Activity implements GoogleMap.OnMapClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_map);
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);
		// A tap is the only way to return data; leaving by Back gives the caller RESULT_CANCELED
		// with no data.
		map.setOnMapClickListener(this);
	}

	@Override
	public void onMapClick(LatLng point) {
		Intent data = new Intent();
		data.putExtra("lat", point.latitude);
		data.putExtra("lng", point.longitude);
		setResult(RESULT_OK, data);
		finish();
	}
}
