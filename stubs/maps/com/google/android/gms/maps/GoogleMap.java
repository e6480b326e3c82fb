/* Stand-in for Google Play services maps (not served by any registry here): only what TMDroid calls. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what it is given; draws nothing. The camera-idle listener fires when the map is ready and after each camera move. */
public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener onCameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap()
    {
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public int getMapType()
    {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear()
    {
        markers.clear();
    }

    /** The markers on the map, for a test to read back. */
    public List<Marker> getMarkers()
    {
        return Collections.unmodifiableList(markers);
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update)
    {
        camera = update.applyTo(camera);
        // This calls the idle listener at once, inside moveCamera; the real map calls it later,
        // once the camera has stopped moving.
        cameraIdle();
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public Projection getProjection()
    {
        return new Projection(camera);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    /** The adapter given by the app, for a test to open a marker's info window. */
    public InfoWindowAdapter getInfoWindowAdapter()
    {
        return infoWindowAdapter;
    }

    void cameraIdle()
    {
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }
}
