/*
 * Wraps the meeting endpoints of the API: reading one meeting or the current user's owned or
 * invited meetings, and creating, patching and deleting meetings. Each method builds the path,
 * passes it to NetworkService with authentication on, and returns the NetworkRequest. The
 * anonymous ResponseHandler parses 2xx bodies into Meeting models with Gson and passes 400 and 404
 * bodies as raw text to the caller's handler. The owned and invited lists share one private method
 * that picks the path segment and needs a stored user.
 */
package io.pelveria.linki.service;

import android.content.Context;

import com.google.android.gms.location.places.Place;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.enums.MeetingsPath;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.networking.ResponseHandler;

import java.util.TimeZone;

import org.joda.time.DateTime;

public final class MeetingService {
    /**
     * This field is static and public, so one Place is shared by every caller for the life of the
     * process until something overwrites it.
     */
    public static Place selectedPlaceForNewMeeting;

    public static NetworkRequest getMeetingById(Context context, int meetingId, final ObjectResponseHandler<Meeting, String, String> handler) {
        // Fetches "meetings/{id}", so id 42 gives "meetings/42", and parses the body as one
        // Meeting.
        return NetworkService.get("meetings/" + Integer.toString(meetingId), null, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();
                Meeting meeting = gson.fromJson(responseText, Meeting.class);
                handler.onSuccess(meeting);
            }

            @Override
            public void on400(NetworkRequest request, String responseText) {
                handler.onBadRequest(responseText);
            }

            @Override
            public void on404(NetworkRequest request, String responseText) {
                handler.onNotFound(responseText);
            }
        });
    }

    public static NetworkRequest getOwnedMeetings(Context context, final ObjectResponseHandler<Meeting[], String, String>  handler) {
        return MeetingService.getMeetings(context, MeetingsPath.Owned, handler);
    }

    public static NetworkRequest getInvitedMeetings(Context context, final ObjectResponseHandler<Meeting[], String, String>  handler) {
        return MeetingService.getMeetings(context, MeetingsPath.Invited, handler);
    }

    /**
     * Maps Invited to "invitations" and Owned to "meetings" under the user's path, so user 12 with
     * Invited gives "users/12/invitations". Any other value leaves the segment empty, giving
     * "users/12/".
     */
    private static NetworkRequest getMeetings(Context context, MeetingsPath type, final ObjectResponseHandler<Meeting[], String, String>  handler) {
        String path = "";
        if (type == MeetingsPath.Invited) {
            path = "invitations";
        } else if (type == MeetingsPath.Owned) {
            path = "meetings";
        }
        // The id comes from the user that UserService has stored for this context, so a user must
        // already be stored before either list is fetched.
        User user = UserService.getUser(context);

        return NetworkService.get("users/" + user.getId() + "/" + path, null, true, context, new ResponseHandler() {

            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();

                // The body must be a JSON array; an empty array gives an empty Meeting[] to
                // onSuccess.
                Meeting[] meetings = gson.fromJson(responseText, Meeting[].class);
                handler.onSuccess(meetings);
            }

            @Override
            public void on400(NetworkRequest request, String responseText) {
                handler.onBadRequest(responseText);
            }

            @Override
            public void on404(NetworkRequest request, String responseText) {
                handler.onNotFound(responseText);
            }
        });
    }

    public static NetworkRequest create(Context context, int ownerId, int inviteeId, Place location, DateTime date, String message, DateTime reminderDateTime, final ObjectResponseHandler<Meeting, String, String> handler) {
        // Builds the JSON body from the chosen Place and the two times. The address is a
        // CharSequence on Place and is turned into a plain string, and both times are formatted as
        // ISO 8601.
        JsonObject payload = new JsonObject();
        payload.addProperty("owner", ownerId);
        payload.addProperty("invitee", inviteeId);
        payload.addProperty("address", location.getAddress().toString());
        payload.addProperty("latitude", location.getLatLng().latitude);
        payload.addProperty("longitude", location.getLatLng().longitude);
        payload.addProperty("dateTime", Helpers.dateToIso8601(date));
        payload.addProperty("reminderDateTime", Helpers.dateToIso8601(reminderDateTime));
        // Adds the device's current default time zone ID, for example "Europe/Paris", next to the
        // ISO 8601 times.
        payload.addProperty("timeZone", TimeZone.getDefault().getID());
        payload.addProperty("message", message);

        return NetworkService.post("meetings", null, payload, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();

                Meeting meeting = gson.fromJson(responseText, Meeting.class);
                handler.onSuccess(meeting);
            }

            @Override
            public void on400(NetworkRequest request, String responseText) {
                handler.onBadRequest(responseText);
            }

            @Override
            public void on404(NetworkRequest request, String responseText) {
                handler.onNotFound(responseText);
            }
        });
    }

    /**
     * Sends data exactly as given, so the caller decides which fields change, and the reply is
     * parsed as a whole Meeting.
     */
    public static NetworkRequest patch(Context context, int meetingId, JsonObject data, final ObjectResponseHandler<Meeting, String, String> handler) {
        return NetworkService.patch("meetings/" + Integer.toString(meetingId), null, data, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();

                Meeting meeting = gson.fromJson(responseText, Meeting.class);
                handler.onSuccess(meeting);
            }

            @Override
            public void on400(NetworkRequest request, String responseText) {
                handler.onBadRequest(responseText);
            }

            @Override
            public void on404(NetworkRequest request, String responseText) {
                handler.onNotFound(responseText);
            }
        });
    }

    /**
     * Unlike the other calls, the 2xx body is passed on as raw text without parsing, which is why
     * the success type is String.
     */
    public static NetworkRequest delete(Context context, int meetingId, final ObjectResponseHandler<String, String, String> handler) {
        return NetworkService.delete("meetings/" + meetingId, null, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                handler.onSuccess(responseText);
            }

            @Override
            public void on400(NetworkRequest request, String responseText) {
                handler.onBadRequest(responseText);
            }

            @Override
            public void on404(NetworkRequest request, String responseText) {
                handler.onNotFound(responseText);
            }
        });
    }
}
