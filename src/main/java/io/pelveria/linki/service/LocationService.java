/*
 * Fetches and creates meeting location records on the API through NetworkService, turning JSON
 * replies into Location models with Gson. Each call returns the NetworkRequest and reports its
 * result later through the caller's handler. On a 2xx reply the body is parsed and each Location
 * is linked back to its Meeting with setMeeting before handler.onSuccess runs. On 400 or 404 the
 * raw body goes to onBadRequest or onNotFound, and other status codes follow ResponseHandler's own
 * behaviour.
 */
package io.pelveria.linki.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.model.Location;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.networking.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LocationService {
    /**
     * Requests "meetings/{id}/locations" with authentication; for example, meeting 42 gives
     * "meetings/42/locations".
     */
    public static NetworkRequest fetchAllForMeeting(Context context, final Meeting meeting, final ObjectResponseHandler<Location[], String, String> handler) {
        return NetworkService.get("meetings/" + Integer.toString(meeting.getId()) + "/locations", null, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();
                Location[] locations = gson.fromJson(responseText, Location[].class);

                // Every parsed location gets the caller's Meeting object, so later code can read
                // the meeting from the location itself.
                for(Location location : locations) {
                    location.setMeeting(meeting);
                }
                handler.onSuccess(locations);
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

    public static NetworkRequest fetchLatest(Context context, final Meeting meeting, final ObjectResponseHandler<Location, String, String> handler) {
        // Puts the meeting id straight into the query string, for example
        // "locations/search/latest?meetingId=42", and expects the body to be a single location
        // object.
        return NetworkService.get("locations/search/latest?meetingId=" + meeting.getId(), null, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();
                Location location = gson.fromJson(responseText, Location.class);
                location.setMeeting(meeting);
                handler.onSuccess(location);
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

    public static NetworkRequest fetchLatestMultiple(Context context, final List<Meeting> meetings, final ObjectResponseHandler<Location[], String, String> handler) {
        // Sends all meeting ids as one comma-separated "meetingIds" parameter, so one request
        // covers every meeting in the list; for example, meetings 3 and 7 give "3,7".
        HashMap<String, String> queryString = new HashMap<>();
        List<String> meetingIds = new ArrayList<>();
        for(Meeting meeting : meetings) {
            meetingIds.add(Integer.toString(meeting.getId()));
        }

        queryString.put("meetingIds", Helpers.join(meetingIds, ","));

        return NetworkService.get("locations/search/latestMultiple", queryString, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();
                // The reply is an object keyed by meeting id as a string, for example {"3": {...},
                // "7": null}. The TypeToken lets Gson keep Location as the value type of the map.
                Map<String, Location> meetingsLocations = gson.fromJson(responseText, new TypeToken<Map<String, Location>>() {}.getType());
                List<Location> locations = new ArrayList<>();
                for(Map.Entry<String, Location> item : meetingsLocations.entrySet()) {
                    String meetingId = item.getKey();
                    Location location = item.getValue();
                    // Entries whose value is null are skipped, so the returned array can be
                    // shorter than the meetings list.
                    if (location != null) {
                        Meeting meeting = null;
                        // Compares the key with each meeting's id turned into a string, a linear
                        // search for each entry; if no meeting matches, the location gets a null
                        // meeting.
                        for (Meeting m : meetings) {
                            if (Integer.toString(m.getId()).equals(meetingId)) {
                                meeting = m;
                                break;
                            }
                        }
                        location.setMeeting(meeting);

                        locations.add(location);
                    }
                }
                handler.onSuccess(locations.toArray(new Location[locations.size()]));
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
     * Sends the meeting id, the longitude and latitude of the fix, and its time as ISO 8601.
     * android.location.Location.getTime gives epoch milliseconds, which DateTime converts.
     */
    public static NetworkRequest create(Context context, final Meeting meeting, android.location.Location location, final ObjectResponseHandler<Location, String, String> handler) {
        JsonObject data = new JsonObject();
        data.addProperty("meeting", meeting.getId());
        data.addProperty("longitude", location.getLongitude());
        data.addProperty("latitude", location.getLatitude());
        data.addProperty("dateTime", Helpers.dateToIso8601(new DateTime(location.getTime())));

        return NetworkService.post("locations", null, data, true, context, new ResponseHandler() {
            @Override
            public void on2xx(NetworkRequest request, String responseText) {
                Gson gson = Helpers.getGson();
                // This location is the model parsed from the reply, and inside the callback it
                // hides the android.location.Location parameter of the same name.
                Location location = gson.fromJson(responseText, Location.class);
                location.setMeeting(meeting);
                handler.onSuccess(location);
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
