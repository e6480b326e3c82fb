/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(zoom, null);
    }

    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate(null, latLng);
    }
}
