/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new zoom or a new target, the other kept. */
public final class CameraUpdate
{
    private final Float zoom;
    private final LatLng target;

    CameraUpdate(Float zoom, LatLng target)
    {
        this.zoom = zoom;
        this.target = target;
    }

    CameraPosition applyTo(CameraPosition camera)
    {
        return new CameraPosition(target != null ? target : camera.target, zoom != null ? zoom : camera.zoom);
    }
}
