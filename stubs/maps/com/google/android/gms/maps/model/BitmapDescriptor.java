/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps.model;

/** An image by its drawable resource id. */
public final class BitmapDescriptor
{
    private final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }

    /** For a test to read back which image a marker shows. */
    public int getResourceId()
    {
        return resourceId;
    }
}
