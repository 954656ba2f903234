/*
 * Serializable record of one news item as kept in the AEDNews table; queryAEDNews fills every
 * field except id.
 */
package com.ixdedex.net.aedhelpertw.model;

import java.io.Serializable;

public class AEDNews implements Serializable {
    private static final long serialVersionUID = -706122L;

    public AEDNews() {

    }

    public int id;
    public int aedNewsId;
    public String title;
    public String url;
    public String source;
    public String postDate;
    public String modifyNewsDate;
    public int sort;
}
