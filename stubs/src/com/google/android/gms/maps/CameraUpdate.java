// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), which no registry serves here:
// where the camera is to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
    }
}
