/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps.model;

public final class Marker
{
    private final MarkerOptions options;

    public Marker(MarkerOptions options)
    {
        this.options = options;
    }

    public LatLng getPosition()
    {
        return options.position;
    }

    public String getTitle()
    {
        return options.title;
    }

    public String getSnippet()
    {
        return options.snippet;
    }

    /** For a test to read back the marker's image. */
    public BitmapDescriptor getIcon()
    {
        return options.icon;
    }
}
