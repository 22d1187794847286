/*
 * Holds one meeting between an owner and an invitee: its state string, address, coordinates,
 * message, date, time zone and reminder time. It is Serializable, and the Location derived from
 * latitude and longitude is cached in a transient field that the two coordinate setters clear.
 * Identity is the id alone: equals and hashCode ignore every other field. iAmOwner and iAmInvitee
 * compare the signed-in user from UserService with the stored users.
 */
package io.pelveria.linki.model;

import android.content.Context;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.service.UserService;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Meeting implements Serializable {
    /**
     * A fixed serial version lets serialized Meetings be read back by code with the same field
     * layout.
     */
    final static long serialVersionUID = 1L;

    //
    // Stored fields.
    //

    private int id;
    /**
     * New meetings start as Invited; state is a plain string, so setState accepts any text, not
     * just the STATE_ constants below.
     */
    private String state = STATE_INVITED;
    private User owner;
    private User invitee;
    private String address;
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String message;
    private DateTime dateTime;
    private DateTimeZone timeZone;
    private DateTime reminderDateTime;

    //
    // Constants.
    //

    public static final String STATE_INVITED = "Invited";
    public static final String STATE_ACCEPTED = "Accepted";
    public static final String STATE_REJECTED = "Rejected";
    public static final String STATE_IGNORED = "Ignored";
    public static final String STATE_TRACKING = "Tracking";
    public static final String STATE_ARRIVED = "Arrived";
    public static final String STATE_CANCELED = "Canceled";
    public static final String STATE_MISSED = "Missed";

    //
    // Fields.
    //

    private transient android.location.Location _location;

    //
    // Getters and setters.
    //

    public android.location.Location getLocation() {
        // Built lazily from latitude and longitude, then cached until either is set. The field is
        // transient, so it is rebuilt after deserialization.
        if (_location != null) return _location;
        else {
            _location = Helpers.locationFromLatLng(latitude, longitude);
            return _location;
        }
    }

    //
    // Overrides.
    //

    public String toString() {
        // For example, id 7 in state Accepted prints Meeting[7]: Accepted.
        return "Meeting[" + id +"]: " + state;
    }

    public boolean equals(Object other) {
        // Any Meeting with the same id is equal, even if state or time differ; two copies of id 7
        // loaded at different times compare equal and occupy one slot in a set.
        if (other != null && Meeting.class.isAssignableFrom(other.getClass())) {
            Meeting otherMeeting = (Meeting) other;
            if (getId() == otherMeeting.getId()) return true;
        }
        return false;
    }

    public int hashCode() {
        // Equal meetings share an id, so the id is their hash.
        return id;
    }

    //
    // Computed properties.
    //

     public Boolean iAmOwner(Context context) {
        // Compares the signed-in user's id with the owner's; owner must be set or this throws a
        // NullPointerException.
        return UserService.getUser(context).getId() == owner.getId();
    }

     public Boolean iAmInvitee(Context context) {
        // Same check as iAmOwner, against the invitee, which must be set.
        return UserService.getUser(context).getId() == invitee.getId();
    }

    //
    // Standard getters and setters.
    //

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public User getInvitee() {
        return invitee;
    }

    public void setInvitee(User invitee) {
        this.invitee = invitee;
    }

    public String getAddress() {
        return address;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
        // Clearing the cache makes the next getLocation rebuild from the new latitude.
        _location = null;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
        // Clearing the cache makes the next getLocation rebuild from the new longitude.
        _location = null;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public DateTime getReminderDateTime() {
        return reminderDateTime;
    }

    public void setReminderDateTime(DateTime reminderDateTime) {
        this.reminderDateTime = reminderDateTime;
    }
}
