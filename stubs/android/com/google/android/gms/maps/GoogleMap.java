// Stand-in for Google Maps (not served in a form this app can use; the map renderer is not
// rebuilt): it keeps the markers, lines and camera it is given and lists them in a plain view.
// See README, "Stand-ins".
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final TextView view;
    private final List<Object> shapes = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void clear() {
        shapes.clear();
        show();
    }

    public void addMarker(MarkerOptions marker) {
        shapes.add(marker);
        show();
    }

    public void addPolyline(PolylineOptions line) {
        shapes.add(line);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (Object shape : shapes) {
            text.append(shape).append('\n');
        }
        if (camera != null) {
            text.append(camera);
        }
        view.setText(text);
    }
}
