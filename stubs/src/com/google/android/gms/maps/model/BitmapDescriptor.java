// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), which no registry serves here:
// names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The real BitmapDescriptor exposes no resource id.
     */
    public int getResourceId() {
        return resourceId;
    }
}
