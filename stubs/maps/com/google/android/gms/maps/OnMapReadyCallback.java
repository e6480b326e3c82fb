/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
