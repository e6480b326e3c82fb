/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    BitmapDescriptor icon;
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat)
    {
        // Ignored here; the real class keeps it.
        return this;
    }

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }
}
