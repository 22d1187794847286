/*
 * Shows one meeting on a map with the invitee's reported positions, fetching once on resume and
 * then every 30 seconds while the screen is in the foreground. Drawing needs three inputs: the map
 * from getMapAsync, the locations from LocationService, and the marker bitmaps built in onCreate.
 * Each input sets its ready flag and calls trySetupMap, so setupMap runs only once all three
 * exist, in whatever order they arrive. Each later successful fetch replaces the locations and,
 * when the other inputs are ready, clears and redraws the whole map, but the camera is fitted to
 * the points only on the first draw. The action bar title is refreshed from the newest location
 * during each draw.
 */
package io.pelveria.linki.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.model.Location;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String tag = "MapActivity";
    /**
     * Intent extra key under which the caller passes a serializable Meeting.
     */
    public static final String EXTRA_MEETING = "meeting";

    /**
     * Padding, in pixels, left around the fitted bounds when the camera is first positioned.
     */
    private static final int MAP_ZOOM_TO_MARKERS_PADDING = 70;

    /**
     * locationsReady stays true after the first fetch, so every later poll redraws straight away
     * once the map and icons are in place.
     */
    private Boolean mapReady = false;
    private Boolean locationsReady = false;
    private Boolean iconsReady = false;

    private Meeting meeting;

    /**
     * Latest server result, replaced on every successful fetch; null until the first one arrives.
     */
    private Location[] locations = null;

    private GoogleMap map;
    private BitmapDescriptor meetingMarkerIcon;
    private BitmapDescriptor locationMarkerIcon;
    private BitmapDescriptor locationLatestMarkerIcon;
    /**
     * Created by startPollingForLocations in onResume and cancelled and nulled by
     * stopPollingForLocations in onPause.
     */
    private Timer locationPollingTimer;
    private int locationPollingDelayMillis = 30000;

    /**
     * Because each poll redraws the map, this flag keeps the camera where the user left it after
     * the first fit.
     */
    private Boolean cameraMoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        meeting = (Meeting) getIntent().getSerializableExtra(EXTRA_MEETING);

        // Without a meeting there is nothing to show, so the splash screen is opened and this one
        // closed.
        if (meeting == null) {
            Helpers.log(Log.ERROR, tag, "Map activity opened without a meeting in the intent.");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            // This placeholder stays until a draw with at least one location calls updateTitle.
            setTitleCompat("Loading...", null, "Loading...");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_Map);
            // onMapReady is the callback, and it supplies the other input that trySetupMap waits
            // for.
            mapFragment.getMapAsync(this);
            prepareIcons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An immediate fetch on each resume, because the timer's first run waits a full 30000 ms
        // interval.
        fetchLocationsAndUpdateMap();
        startPollingForLocations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPollingForLocations();
    }

    private void startPollingForLocations() {
        // The null check stops a second timer from being started while one is already running.
        if (locationPollingTimer == null) {
            locationPollingTimer = new Timer();
            locationPollingTimer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the fetch and the map update it
                    // leads to are posted to the UI thread.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            fetchLocationsAndUpdateMap();
                        }
                    });
                }
            }, locationPollingDelayMillis, locationPollingDelayMillis); // initial delay + repeating interval
        }
    }

    private void stopPollingForLocations() {
        // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
        // onResume builds a fresh one.
        this.locationPollingTimer.cancel();
        this.locationPollingTimer = null;
    }

    private void fetchLocationsAndUpdateMap() {
        // Success stores the new array and tries to draw; not found shows an alert and starts the
        // meeting screen without finishing this one.
        LocationService.fetchAllForMeeting(this, meeting, new ObjectResponseHandler<Location[], String, String>(){
                    @Override
                    public void onSuccess(Location[] locations) {
                        MapActivity.this.locations = locations;
                        locationsReady = true;
                        trySetupMap();
                    }

                    @Override
                    public void onBadRequest(String response) {
                        Helpers.reportErrorShowGenericErrorAlert(MapActivity.this, new Exception("Bad request while fetching locations for meeting " + meeting + ": " + response));
                    }

                    @Override
                    public void onNotFound(String response) {
                        DialogService.showDangerAlert(MapActivity.this, "Meeting Not Found", "Sorry but we couldn't find that meeting - perhaps it has been deleted?");
                        startActivity(new Intent(MapActivity.this, MeetingActivity.class));
                    }
                }
        ).shouldShowLoadingOverlay = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        mapReady = true;
        trySetupMap();
    }

    private void trySetupMap() {
        // If the map, icons and locations have all loaded, draw the map.
        if (mapReady && locationsReady && iconsReady) {
            setupMap();
        }
    }

    private void prepareIcons() {
        // Three marker icons are built from Material Community icons: a 50 dp accent icon for the
        // meeting, a 15 dp black icon for each past position, and a 50 dp accent icon for the
        // newest position.
        IconDrawable meetingMarkerIconDrawable = new IconDrawable(this, MaterialCommunityIcons.mdi_map_marker).colorRes(R.color.colorAccent).sizeDp(50);
        IconDrawable locationMarkerIconDrawable = new IconDrawable(this, MaterialCommunityIcons.mdi_map_marker_circle).colorRes(R.color.colorBlack).sizeDp(15);
        IconDrawable locationLatestMarkerIconDrawable = new IconDrawable(this, MaterialCommunityIcons.mdi_account_location).colorRes(R.color.colorAccent).sizeDp(50);
        meetingMarkerIcon = getMarkerIconFromDrawable(meetingMarkerIconDrawable);
        locationMarkerIcon = getMarkerIconFromDrawable(locationMarkerIconDrawable);
        locationLatestMarkerIcon = getMarkerIconFromDrawable(locationLatestMarkerIconDrawable);
        // The icons are built synchronously in onCreate, so this flag is set there; the map and
        // the locations still arrive through callbacks.
        iconsReady = true;
        trySetupMap();
    }

    private void setupMap() {
        // Clear the map, we will add all markers from scratch.
        map.clear();

        // Copy to an ArrayList and sort by date (oldest first)
        ArrayList<Location> locs = new ArrayList<Location>(Arrays.asList(locations));
        Collections.sort(locs, new Comparator<Location>(){
            public int compare(Location l1, Location l2) {
                // Returns 0 for equal times, 1 when l1 is later and -1 otherwise, so the list runs
                // oldest first: times 10:05, 10:00 and 10:10 sort to 10:00, 10:05 and 10:10, and
                // the last entry is the newest.
                return l1.getDateTime().equals(l2.getDateTime()) ? 0 : l1.getDateTime().isAfter(l2.getDateTime()) ? 1 : -1;
            }
        });

        // Add the meeting marker
        LatLng meetingPosition = new LatLng(meeting.getLatitude(), meeting.getLongitude());
        map.addMarker(new MarkerOptions()
                .position(meetingPosition)
                .title(meeting.getAddress())
                .snippet(Helpers.timeHumanReadable(meeting.getDateTime()) + ", " + Helpers.dateHumanReadable(meeting.getDateTime()))
                .icon(meetingMarkerIcon)
                .zIndex(9999999) // always keep this highest on screen
        );

        // Add markers for all the location updates.
        ArrayList<LatLng> positions = new ArrayList<LatLng>();
        // Each position gets a small centred icon whose zIndex is its index, so newer icons draw
        // over older ones; with 3 locations they get 0, 1 and 2, all below the meeting marker's
        // 9999999.
        for (int i = 0; i < locs.size(); i++) {
            Location location = locs.get(i);
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            positions.add(position);

            MarkerOptions positionMarker = new MarkerOptions()
                    .position(position)
                    .icon(locationMarkerIcon)
                    .anchor(0.5f, 0.5f)
                    .zIndex(i);

            // The newest entry also gets a second, larger marker anchored at its bottom centre
            // that carries the title and time, and its small icon stays untitled; every earlier
            // small icon carries the title and time itself.
            if ((i + 1) == locs.size()) {
                MarkerOptions latestLocationMarker = new MarkerOptions()
                        .position(position)
                        .title(meeting.getInvitee().shortName("The invitee") + " was here at:")
                        .snippet(Helpers.timeHumanReadable(location.getDateTime()) + ", " + Helpers.dateHumanReadable(location.getDateTime()))
                        .icon(locationLatestMarkerIcon)
                        .anchor(0.5f, 1.0f); // the icon bottom-center should represent the position
                map.addMarker(latestLocationMarker);
                // Only reached when at least one location exists, so an empty list leaves the
                // previous title in place.
                updateTitle(meeting, location);
            } else {
                positionMarker
                        .title(meeting.getInvitee().shortName("The invitee") + " was here at:")
                        .snippet(Helpers.timeHumanReadable(location.getDateTime()) + ", " + Helpers.dateHumanReadable(location.getDateTime()));
            }

            map.addMarker(positionMarker);
        }

        // Draw lines between location updates
        PolylineOptions line = new PolylineOptions()
                .width(5)
                .color(ContextCompat.getColor(this, R.color.colorBlack));
        for (LatLng position : positions) {
            line.add(position);
            map.addPolyline(line);
        }

        // Move the camera to an optimal point, as long as this hasn't already been done.
        if (!cameraMoved) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng position : positions) {
                builder.include(position);
            }
            // Including the meeting also keeps the bounds non-empty when there are no locations,
            // since LatLngBounds.Builder.build requires at least one point.
            builder.include(meetingPosition); // ensure the view contains the meeting position too
            LatLngBounds bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_ZOOM_TO_MARKERS_PADDING));
            cameraMoved = true;
        }
    }

    private void updateTitle(Meeting meeting, Location latestLocation) {
        String name;
        // The title uses the invitee's first name, or the cell number when no first name is set,
        // while the distance titles below use shortName with "The invitee" as fallback.
        if (meeting.getInvitee().getFirstName() != null) {
            name = meeting.getInvitee().getFirstName();
        } else {
            name = meeting.getInvitee().getCell();
        }
        // The "Arrived" state reports when arrival happened; any other state shows how far the
        // newest position was from the meeting location, formatted by
        // Helpers.distanceHumanReadable, with the time ago as subtitle.
        if ("Arrived".equals(meeting.getState())) {
            if (latestLocation != null) {
                setTitleCompat(name + " has arrived",
                        Helpers.timeAgo(latestLocation.getDateTime()),
                        String.format("%s arrived %s", name, Helpers.timeAgo(latestLocation.getDateTime())));
            } else {
                setTitleCompat(String.format("%s has arrived", name),
                        "",
                        String.format("%s has arrived", name));
            }
        } else {
            if (latestLocation != null) {
                float distanceMeters = latestLocation.getLocation().distanceTo(meeting.getLocation());
                String distance = Helpers.distanceHumanReadable(distanceMeters);
                setTitleCompat(
                        String.format("%s was %s away", meeting.getInvitee().shortName("The invitee"), distance),
                        Helpers.timeAgo(latestLocation.getDateTime()),
                        String.format("%s was %s away %s", meeting.getInvitee().shortName("The invitee"), distance, Helpers.timeAgo(latestLocation.getDateTime())));
            } else {
                setTitleCompat("Waiting for an update...", null, "Waiting for an update...");
            }
        }
    }

    /**
     * With an action bar the title and subtitle are set separately; without one only the single
     * activity title exists, so titleBackup carries both parts in one string.
     */
    private void setTitleCompat(String title, String subtitle, String titleBackup) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
            ab.setSubtitle(subtitle);
        } else {
            setTitle(titleBackup);
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Map markers take a BitmapDescriptor, not a Drawable, so the icon is drawn onto an
        // ARGB_8888 bitmap of its intrinsic size, which sizeDp fixed, and setBounds makes it fill
        // that bitmap exactly.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

}
