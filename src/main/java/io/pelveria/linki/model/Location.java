package io.pelveria.linki.model;

import io.pelveria.linki.Helpers;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * One location fix that the server stored for a meeting.
 */
public final class Location {

    //
    // Stored fields.
    //

    private BigDecimal latitude;
    private BigDecimal longitude;
    private DateTime dateTime;

    //
    // Fields.
    //

    /**
     * Set by the app after parsing, so it is never read from the JSON.
     */
    private transient Meeting meeting;
    private transient android.location.Location _location;

    //
    // Getters and setters.
    //

    public android.location.Location getLocation() {
        // Built lazily from latitude and longitude, then cached, as Meeting does.
        if (_location == null) {
            _location = Helpers.locationFromLatLng(latitude, longitude);
        }
        return _location;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public DateTime getDateTime() {
        return dateTime;
    }
}
