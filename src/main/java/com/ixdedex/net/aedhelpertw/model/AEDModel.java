/*
 * Plain serializable record of one AED: where its place and exact location are, descriptive text,
 * flags and dates. It also has a distance field and an id that the inserts in AEDDetailDAO do not
 * store.
 */
package com.ixdedex.net.aedhelpertw.model;

import java.io.Serializable;

public class AEDModel implements Serializable {
    /**
     * Fixed so that serialized objects stay readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -706021L;

    public AEDModel() {

    }

    public int id;
    public int aedId;
    public String placeName;
    public double placeLat;
    public double placeLng;
    public String placeAddress;
    public String placeCategory;
    public String website;
    public String placeDesc;
    public String placePicUrl;
    public String locationName;
    public double locationLat;
    public double locationLng;
    public String locationDesc;
    public boolean locationOpen;
    public String locationTime;
    public String locationPicUrl;
    public int source;
    public boolean verify;
    public String modifyDate;
    public boolean isActive;
    public String placePhone;

    public double distance;
}
