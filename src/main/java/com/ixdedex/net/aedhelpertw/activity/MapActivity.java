/*
 * Shows a full-screen map with the location layer on and chooses a centre. The first choice is the
 * AED passed in the "aedModel" extra, which also gets a marker. Otherwise it is the last GPS fix,
 * and with neither the camera stays where the map starts.
 */
package com.ixdedex.net.aedhelpertw.activity;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdedex.net.aedhelpertw.R;
import com.ixdedex.net.aedhelpertw.model.AEDModel;

/** The big map: the AED of the extra aedModel, if any, and the user's own location. */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);
		// getSerializableExtra gives null when no such extra was sent, which selects the GPS
		// branch below.
		AEDModel aed = (AEDModel) getIntent().getSerializableExtra("aedModel");
		LatLng target = null;
		if (aed != null) {
			target = new LatLng(aed.placeLat, aed.placeLng);
			// Source 1 picks the official icon; every other source value picks the folk icon.
			map.addMarker(new MarkerOptions().position(target)
					.title(aed.placeName)
					.snippet(aed.placeAddress)
					.icon(BitmapDescriptorFactory.fromResource(aed.source == 1
							? R.drawable.map_icon_offical : R.drawable.map_icon_folk)));
		} else {
			LocationManager lms = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only the GPS provider is asked; it returns null when it has no fix yet, which leaves
			// target null and the camera unmoved.
			Location location = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				target = new LatLng(location.getLatitude(), location.getLongitude());
			}
		}
		if (target != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
		}
	}
}
