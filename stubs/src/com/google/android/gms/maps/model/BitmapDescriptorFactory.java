// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps), which no registry serves here:
// icons are kept as the resource id they come from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no Maps initialization here, unlike the real factory.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
