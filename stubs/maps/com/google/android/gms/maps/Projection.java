/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The region in view: the camera target plus or minus 180 / 2^zoom degrees (the whole world at zoom 0). */
public final class Projection
{
    private final CameraPosition camera;

    Projection(CameraPosition camera)
    {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion()
    {
        // Unlike the real map, the size of the view plays no part.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(target.latitude - half, target.longitude - half),
                                                  new LatLng(target.latitude + half, target.longitude + half)));
    }
}
