// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), which no registry serves here:
// nothing is drawn; the map keeps its markers, camera target, my-location flag and listeners,
// so that a run or a test can see them and fire a click.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Taps the map at the point, as a user would. */
    public void click(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }
}
