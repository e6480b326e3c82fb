/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

/** Nothing is drawn here, so the zoom controls have nothing to show. */
public final class UiSettings
{
    public void setZoomControlsEnabled(boolean enabled)
    {
    }
}
