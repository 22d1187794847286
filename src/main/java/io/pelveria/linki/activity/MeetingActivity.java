/*
 * Shows the user's meetings in a list: the ones they own plus invitations they have not rejected,
 * filtered into upcoming or past by a switch. The list refreshes on resume, from the menu and
 * every 30 seconds while the activity is in the foreground. fetchMeetingsAndUpdateList requests
 * owned meetings and then, only on success, invited meetings. Its final success handler stores
 * both arrays, rebuilds the adapter's list, passes invitations in the Tracking state to the bound
 * TrackingService, and loads the latest locations of owned Tracking meetings. Button handlers
 * patch the meeting's state on the server and then refetch. Accepting without location permission
 * parks the meeting in a field until the permission result arrives.
 */
package io.pelveria.linki.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.adapter.MeetingRecyclerAdapter;
import io.pelveria.linki.enums.MeetingViewMode;
import io.pelveria.linki.model.Location;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.model.Task;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.AnalyticsService;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.LocationService;
import io.pelveria.linki.service.MeetingService;
import io.pelveria.linki.service.TaskQueueService;
import io.pelveria.linki.service.TrackingService;
import io.pelveria.linki.service.UserService;
import io.pelveria.linki.view.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * The btn*Click methods are public, unlike the other helpers, so they can be called with a Meeting
 * from outside this class; the adapter is given this activity in onCreate.
 */
public class MeetingActivity extends AppCompatActivity {

    /**
     * Log tag passed to Helpers.log for the error messages below.
     */
    private static final String tag = "MeetingActivity";

    private TextView meetingEmptyView;
    private FloatingActionButton fab;
    /**
     * Used as both the initial delay and the period of the polling timer. The first timed fetch
     * therefore comes 30 seconds after onResume, which has already fetched once itself.
     */
    private int meetingPollingDelayMillis = 30000;
    /**
     * Non-null only between startPollingForMeetings and stopPollingForMeetings. The null check in
     * start keeps a second timer from being scheduled.
     */
    private Timer meetingPollingTimer;
    private CoordinatorLayout clContainer;
    /**
     * Selects which half of the cached meetings updateMeetingsList keeps: dates after the start of
     * today for New, dates before it for Old. It is changed only through changeMeetingViewMode.
     */
    private MeetingViewMode meetingViewMode = MeetingViewMode.New;

    /**
     * Null until the first owned-meetings response arrives. updateMeetingsList returns early while
     * this or invitedMeetings is null, so the list stays empty until both have loaded.
     */
    private Meeting[] ownedMeetings;
    /**
     * Holds only invitations whose state is not "Rejected", after the filter in
     * fetchMeetingsAndUpdateList.
     */
    private Meeting[] invitedMeetings;
    private Switch switchOldNew;
    private RecyclerViewEmptySupport meetingRecyclerView;
    private MeetingRecyclerAdapter adapter;

    /**
     * Request code for a permission request made from btnAcceptClick. With a pending meeting, a
     * grant under this code resumes that acceptance instead of starting tracking.
     */
    private final int REQUEST_PERMISSION_FROM_BTN_ACCEPT = 152;
    /**
     * Request code used when re-asking after a denial. A grant under this code starts tracking
     * rather than accepting a meeting.
     */
    private final int REQUEST_PERMISSION_FROM_LIST_REFRESH = 432;
    /**
     * Set asynchronously by trackingServiceConnection, so it is still null during onCreate and
     * possibly during the first fetch. Every use checks for null first.
     */
    private TrackingService trackingService;
    /**
     * The meeting to accept once the location permission is granted. It is set in btnAcceptClick
     * and cleared after the resumed acceptance.
     */
    private Meeting meetingToAcceptOnceLocationPermissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Bind the tracking service
        Intent i = new Intent(this, TrackingService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback comes
        // later on the main thread, so trackingService is still null for the rest of onCreate.
        bindService(i, trackingServiceConnection, Context.BIND_AUTO_CREATE);
        TrackingService.activity = this;
        
        clContainer = (CoordinatorLayout)findViewById(R.id.meeting_clContainer);
        fab = (FloatingActionButton) findViewById(R.id.meetingFab);
        meetingRecyclerView = (RecyclerViewEmptySupport) findViewById(R.id.meetingRecyclerView);
        switchOldNew = (Switch) findViewById(R.id.meeting_switchOldNew);
        meetingEmptyView = (TextView) findViewById(R.id.meeting_txtEmptyList);
        
        // Set up the invite button
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCreateTouch(view);
            }
        });
        
        // Set up the old/new switch
        switchOldNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means upcoming meetings and unchecked means past ones.
                // changeMeetingViewMode also re-filters the list from the cached arrays.
                if(isChecked)
                    changeMeetingViewMode(MeetingViewMode.New);
                else
                    changeMeetingViewMode(MeetingViewMode.Old);
            }
        });
        
        // Upload the firebase token if needs to be
        String token = FirebaseInstanceId.getInstance().getToken();
        // FirebaseInstanceId.getToken returns null until a token has been issued, and then nothing
        // is uploaded on this launch.
        if(token != null) {
            User user = UserService.getUser(this);
            // Uploads only when the cached user has no token or a different one, so an unchanged
            // token is not patched again on every launch.
            if(user.getAndroidNotificationToken() == null ||
                    !user.getAndroidNotificationToken().equals(token))
                sendTokenToServer(token, user);
        }
        
        // Recyclerview setup
        meetingRecyclerView.setEmptyView(meetingEmptyView);
        // Tells the RecyclerView that its own size does not change with the adapter's contents,
        // which lets it skip a layout pass when items change.
        meetingRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        meetingRecyclerView.setLayoutManager(linearLayoutManager);

        // Starts with an empty list. updateMeetingsList later swaps in the filtered meetings once
        // both fetches have finished.
        adapter = new MeetingRecyclerAdapter(this, new ArrayList<Meeting>(), this);
        meetingRecyclerView.setAdapter(adapter);
        
        // Runs once per activity creation. Queued reminder tasks are started before the first list
        // fetch in onResume.
        processTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches immediately so the list is fresh on return, then leaves the timer to refresh
        // every 30 seconds.
        fetchMeetingsAndUpdateList();
        startPollingForMeetings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer so no fetches run while the activity is not in the foreground. onResume
        // always runs before onPause, so the timer exists here.
        stopPollingForMeetings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bound in onCreate, so released here.
        unbindService(trackingServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.meeting_menu, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.meetingMenu_Refresh:
                fetchMeetingsAndUpdateList();
                break;
            case R.id.meetingMenu_SendFeedback:
                // Opens an email composer with a fixed recipient and subject and an empty body.
                startActivity(Helpers.composeEmail("feedback@app.example", "Linki Feedback (Android)", ""));
                break;
            case R.id.meetingMenu_EditProfile:
                startActivity(new Intent(this, AccountActivity.class));
                break;
            case R.id.meetingMenu_Logout:
                // Clearing the stored user signs out. This case has no break, so it falls through
                // to default, which only breaks.
                UserService.setUser(this, null);
                startActivity(new Intent(this, SplashActivity.class));
            default:
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
    
    /**
     * Patches only androidDeviceToken on the server. The locally cached user is updated only in
     * onSuccess, so after a failure the tokens still differ and the next onCreate tries again.
     */
    private NetworkRequest sendTokenToServer(final String token, final User user) {
        final MeetingActivity activity = this;
        
        JsonObject data = new JsonObject();
        data.addProperty("androidDeviceToken", token);
        return UserService.patch(this, user.getId(), data, new ObjectResponseHandler<User, String, String>() {
            @Override
            public void onSuccess(User obj) {
                user.setAndroidNotificationToken(token);
                UserService.setUser(activity, user);
            }

            @Override
            public void onBadRequest(String response) {
                Helpers.log(Log.ERROR, tag, "Bad request while trying to set FCM token on user");
            }

            // The server no longer has this user, so the local user is cleared and the app goes
            // back to the splash screen.
            @Override
            public void onNotFound(String response) {
                Helpers.log(Log.ERROR, tag, "User not found while trying to set FCM token");
                UserService.setUser(activity, null);
                startActivity(new Intent(activity, SplashActivity.class));
            }
        });
    }
    
    /**
     * Re-filters the already loaded arrays without a network request. If nothing has loaded yet,
     * updateMeetingsList returns without change.
     */
    private void changeMeetingViewMode(MeetingViewMode viewMode) {
        meetingViewMode = viewMode;
        if(viewMode == MeetingViewMode.New)
            switchOldNew.setText("New");
        else if(viewMode == MeetingViewMode.Old)
            switchOldNew.setText("Old");
        
        updateMeetingsList();
    }

    /**
     * The invited-meetings request starts only inside the owned-meetings success handler. A
     * failure of the first request therefore leaves both cached arrays as they were, and nothing
     * downstream runs.
     */
    private void fetchMeetingsAndUpdateList() {
        // Get the owned meetings, then the invited meetings
        final MeetingActivity activity = this;
        NetworkRequest request = MeetingService.getOwnedMeetings(this, new ObjectResponseHandler<Meeting[], String, String>() {
            @Override
            public void onSuccess(Meeting[] ownedMeetings) {
                activity.ownedMeetings = ownedMeetings;
                NetworkRequest invitedMeetingsRequest = MeetingService.getInvitedMeetings(activity, new ObjectResponseHandler<Meeting[], String, String>() {
                    // Get the invited-to meetings
                    @Override
                    public void onSuccess(Meeting[] invitedMeetings) {
                        
                        // Get invited meetings that are non-rejected
                        List<Meeting> nonRejectedMeetings = new ArrayList<Meeting>();
                        // Rejected invitations are dropped here, so they never reach the list or
                        // the tracking service. States are compared as exact strings.
                        for(Meeting m : invitedMeetings) {
                            if(!m.getState().equals("Rejected"))
                                nonRejectedMeetings.add(m);
                        }
                        
                        // Converts to an array of exactly the list's size so every element is
                        // filled.
                        activity.invitedMeetings = nonRejectedMeetings.toArray(new Meeting[nonRejectedMeetings.size()]);
                        // The list is rebuilt first. The tracking update and the location fetch
                        // then read the arrays that were just stored.
                        activity.updateMeetingsList();
                        updateTrackingServiceMeetings();
                        activity.fetchMeetingsLatestLocations();
                    }

                    @Override
                    public void onBadRequest(String response) {
                        Helpers.reportErrorShowGenericErrorAlert(activity,
                                new Exception("Bad request while getting invited meetings: " + response));
                    }

                    @Override
                    public void onNotFound(String response) {
                        Helpers.reportErrorShowGenericErrorAlert(activity,
                                new Exception("Got not found while getting invited meetings: " + response));
                    }
                });
                // Turns off the loading overlay on this background request, as for the outer
                // request.
                invitedMeetingsRequest.shouldShowLoadingOverlay = false;
            }

            @Override
            public void onBadRequest(String response) {
                Helpers.reportErrorShowGenericErrorAlert(activity,
                        new Exception("Got bad request while getting owned meetings: " + response));
            }

            @Override
            public void onNotFound(String response) {
                Helpers.reportErrorShowGenericErrorAlert(activity,
                        new Exception("Got not found while getting invited meetings: " + response));
            }
        });
        
        // Set on the returned request object right after it is created, so the periodic refresh
        // does not show the loading overlay.
        request.shouldShowLoadingOverlay = false;
    }
    
    /**
     * Only invitations are passed, not owned meetings. The service receives the full current set
     * of invitations in the Tracking state, so ones that left that state drop out on the next
     * refresh.
     */
    private void updateTrackingServiceMeetings() {
        List<Meeting> meetings = Arrays.asList(invitedMeetings);
        List<Meeting> meetingsToTrack = new ArrayList<Meeting>();
        for(Meeting m : meetings) {
            if(m.getState().equals("Tracking"))
                meetingsToTrack.add(m);
        }

        // If the service has not connected yet, this update is skipped and only logged. The next
        // poll, 30 seconds later, tries again.
        if(trackingService != null)
            trackingService.updateMeetingsToTrack(meetingsToTrack);
        else
            Helpers.log(Log.ERROR, tag, "Tracking service is null");
    }

    /**
     * Finds ACCESS_FINE_LOCATION in the returned permissions and reads its result at the same
     * index. Anything other than PERMISSION_DENIED counts as granted. For example, permissions
     * {FINE} with grantResults {PERMISSION_GRANTED} gives true. If the permission is absent from
     * the arrays, for example when both are empty, the result is false and the denial dialog is
     * shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Work out if permission granted
        List<String> permissionsList = Arrays.asList(permissions);
        Boolean hasLocationPermission = permissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                && grantResults[permissionsList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] != PackageManager.PERMISSION_DENIED;

        if(hasLocationPermission) {
            // A grant for an accept request replays btnAcceptClick. Its permission check now
            // passes, so it goes on to the location-services check and the state change.
            if(requestCode == REQUEST_PERMISSION_FROM_BTN_ACCEPT && meetingToAcceptOnceLocationPermissionGranted != null) {
                // We had wanted to accept a meeting but didn't have permission - now accept the meeting
                btnAcceptClick(meetingToAcceptOnceLocationPermissionGranted);
                meetingToAcceptOnceLocationPermissionGranted = null;
            }
            else if(trackingService != null)
                trackingService.startTracking();
            else
                Helpers.reportErrorShowGenericErrorAlert(this, new Exception("TrackingService is null after requesting location permission."));
            
            return;
        }
        else {
            // If the permission was denied
            DialogService.showDangerAlert(this,
                    getResources().getString(R.string.meeting_permission_denied_alert_title),
                    getResources().getString(R.string.meeting_permission_denied_alert_body),
                    R.string.meeting_permission_btn_request_again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-asks with the list-refresh code, so a grant from this dialog
                            // starts tracking and does not replay the pending acceptance.
                            Helpers.requestLocationPermission(MeetingActivity.this, REQUEST_PERMISSION_FROM_LIST_REFRESH);
                        }
                    });
        }
    }


    /**
     * Update the recyclerview.
     */
    private void updateMeetingsList() {
        // Meetings have not been loaded yet
        if(ownedMeetings == null || invitedMeetings == null)
            return;

        // Combines owned meetings and non-rejected invitations into one list for filtering.
        List<Meeting> allMeetings = new ArrayList<Meeting>(Arrays.asList(ownedMeetings));
        allMeetings.addAll(new ArrayList<Meeting>(Arrays.asList(invitedMeetings)));

        List<Meeting> meetings = new ArrayList<Meeting>();
        for(Meeting m : allMeetings) {
            // Recomputed for each meeting. Take a meeting at exactly the start of today: it is
            // neither after nor before startOfToday, so it appears in neither view, while a
            // meeting later today appears under New.
            DateTime startOfToday = Helpers.dateStartOfToday();

            if(meetingViewMode == MeetingViewMode.New) {
                // New meetings will have dates after today
                if (m.getDateTime().isAfter(startOfToday))
                    meetings.add(m);
            }
            else {
                // Old meetings will have dates before today
                if(m.getDateTime().isBefore(startOfToday))
                    meetings.add(m);
            }
        }
        
        // Order meetings
        if(meetingViewMode == MeetingViewMode.New) {
            // Order by date ascending
            Collections.sort(meetings, new Comparator<Meeting>() {
                @Override
                public int compare(Meeting m1, Meeting m2) {
                    // Ascending order: it returns 1 when m1 is later. With m1 at 10:00 and m2 at
                    // 09:00 the result is 1, so m2 comes first.
                    return m1.getDateTime().equals(m2.getDateTime()) ? 0
                            : m1.getDateTime().isAfter(m2.getDateTime()) ? 1 : -1;
                }
            });
        }
        else {
            // Order by date descending
            Collections.sort(meetings, new Comparator<Meeting>() {
                @Override
                public int compare(Meeting m1, Meeting m2) {
                    // Descending order: it returns 1 when m1 is earlier, so the most recent past
                    // meeting is listed first.
                    return m1.getDateTime().equals(m2.getDateTime()) ? 0
                            : m1.getDateTime().isBefore(m2.getDateTime()) ? 1 : -1;
                }
            });
        }

        // Update the recycler view adapter
        adapter.meetings = meetings;
        // The adapter's list reference is replaced rather than mutated, so every row is rebound.
        adapter.notifyDataSetChanged();
    }

    private void startPollingForMeetings() {
        if(meetingPollingTimer == null) {
            meetingPollingTimer = new Timer();

            // The TimerTask runs on the Timer's own background thread. The fetch is posted to the
            // UI thread because it ends up changing the adapter and views. With fixed-rate
            // scheduling, late runs are executed back to back to catch up.
            meetingPollingTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // Post all work on UI thread
                    MeetingActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            fetchMeetingsAndUpdateList();
                        }
                    });
                }
            }, meetingPollingDelayMillis, meetingPollingDelayMillis);
        }
    }
    private void stopPollingForMeetings() {
        // cancel stops future runs. A cancelled java.util.Timer cannot be scheduled again, so the
        // field is cleared and startPollingForMeetings builds a new one.
        meetingPollingTimer.cancel();
        meetingPollingTimer = null;
    }

    /**
     * Called only after ownedMeetings has been stored. It loads locations only for owned meetings
     * in the Tracking state. With zero such meetings no request is made and the adapter keeps its
     * previous locations. With three owned meetings, two of them Tracking, fetchLatestMultiple is
     * sent with those two.
     */
    private void fetchMeetingsLatestLocations() {
        // Get latest meeting location data
        final MeetingActivity activity = this;

        // Find all meetings that I own and are in the Tracking state
        List<Meeting> meetingsInTrackingStateThatIOwn = new ArrayList<Meeting>();
        for(Meeting m : ownedMeetings)
            if(m.getState().equals("Tracking"))
                meetingsInTrackingStateThatIOwn.add(m);

        // A single meeting uses the single-location call. Its result is wrapped in a one-element
        // array so the adapter always receives an array.
        if(meetingsInTrackingStateThatIOwn.size() == 1) {
            // Fetch the latest meeting location for just one meeting
            NetworkRequest request = LocationService.fetchLatest(activity, meetingsInTrackingStateThatIOwn.get(0), new ObjectResponseHandler<Location, String, String>() {
                @Override
                public void onSuccess(Location location) {
                    // Put the returned location into the adapter so it can display on recycler view
                    activity.adapter.meetingsLatestLocations = new Location[] { location };
                    activity.adapter.notifyDataSetChanged();
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(activity,
                            new Exception("Got bad request trying to load latest locations: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(activity,
                            new Exception("Got not found while trying to load the latest locations: " + response));
                }
            });

            request.shouldShowLoadingOverlay = false;
        }
        else if(meetingsInTrackingStateThatIOwn.size() > 1) {
            // Fetch the latest locations for multiple locations
            NetworkRequest request = LocationService.fetchLatestMultiple(activity, meetingsInTrackingStateThatIOwn, new ObjectResponseHandler<Location[], String, String>() {
                @Override
                public void onSuccess(Location[] locations) {
                    // Put the returned locations into the adapter so it can display on recycler view
                    activity.adapter.meetingsLatestLocations = locations;
                    activity.adapter.notifyDataSetChanged();
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(activity,
                            new Exception("Got bad request trying to load the latest locations: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(activity,
                            new Exception("Got not found trying to load the latest locations: " + response));
                }
            });

            request.shouldShowLoadingOverlay = false;
        }
    }
    
    /**
     * Reads queued "MeetingReminder" tasks, each with a meetingId string parameter that is parsed
     * as an int; a non-numeric value throws NumberFormatException. Each meeting is fetched and
     * moved to Tracking unless it is already in that state, and the list is refetched after the
     * patch.
     */
    private void processTasks() {
        ArrayList<Task> meetingReminderTasks = TaskQueueService.getTasksByName("MeetingReminder");
        for(final Task task : meetingReminderTasks) {
            int meetingId = Integer.parseInt(task.parameters.getString("meetingId"));
            
            MeetingService.getMeetingById(this, meetingId, new ObjectResponseHandler<Meeting, String, String>() {
                @Override
                public void onSuccess(final Meeting meeting) {
                    // A meeting already in Tracking needs no patch, and nothing else happens for
                    // it.
                    if(!meeting.getState().equals("Tracking")) {
                        // Update the meeting state
                        JsonObject data = new JsonObject();
                        data.addProperty("state", "Tracking");
                        MeetingService.patch(MeetingActivity.this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                            @Override
                            public void onSuccess(Meeting obj) {
                                fetchMeetingsAndUpdateList();
                                AnalyticsService.logMeetingTracking(MeetingActivity.this, meeting);
                            }

                            @Override
                            public void onBadRequest(String response) {
                                Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                                        new Exception("Bad request updating meeting to tracking: " + response));
                            }

                            @Override
                            public void onNotFound(String response) {
                                DialogService.showDangerAlert(MeetingActivity.this, "Not found",
                                        "Sorry but we couldn't find that meeting - perhaps it's been deleted?");
                            }
                        });
                    }
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                            new Exception("Bad request updating meeting to tracking: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    DialogService.showDangerAlert(MeetingActivity.this, "Not found",
                            "Sorry but we couldn't find that meeting - perhaps it's been deleted?");
                }
            });
            
            // The task is removed as soon as its request has been started, not when it completes.
            // A failed request is therefore not retried from the queue.
            TaskQueueService.removeTask(task);
        }
    }
    

    // Button Clicks
    // ------------------

    private void btnCreateTouch(View view) {
        // Opens InviteeActivity, where a new meeting invitation is started.
        startActivity(new Intent(this, InviteeActivity.class));
    }

    private String otherPartyCell(Meeting m) {
        // Returns the other participant's number: the invitee's when this user owns the meeting,
        // otherwise the owner's.
        return m.iAmOwner(this) ? m.getInvitee().getCell() : m.getOwner().getCell();
    }

    public void btnCallClick(Meeting m) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + otherPartyCell(m)));
        startActivity(callIntent);
    }

    public void btnSmsClick(Meeting m) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The smsto scheme opens a messaging app addressed to the other participant.
        intent.setData(Uri.parse("smsto:" + otherPartyCell(m)));
        startActivity(intent);
    }

    public void btnMapClick(Meeting m) {

        // The owner gets the in-app map, with the meeting passed as an intent extra. The invitee
        // is sent to an external maps app pointed at the meeting's coordinates.
        if(m.iAmOwner(this)) {
            // Open map activity to show realtime location of invitee
            Intent i = new Intent(this, MapActivity.class);
            i.putExtra("meeting", m);
            startActivity(i);
        }
        else {
            // Open their maps app to navigate to owner location
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The geo URI uses 0,0 as the centre and puts the coordinates in q with the address as
            // a label in parentheses. For latitude 51.5, longitude -0.1 and address Park, this
            // gives geo:0,0?q=51.5,-0.1(Park).
            Uri uri = Uri.parse(String.format("geo:0,0?q=%s,%s(%s)", m.getLatitude(), m.getLongitude(), m.getAddress()));
            intent.setData(uri);
            // resolveActivity returns null when no installed app handles the URI. Starting the
            // intent then would throw, so a dialog is shown instead.
            if(intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);
            else
                DialogService.showDangerAlert(this, "No Maps App",
                        "Sorry but we couldn't find a maps app on your device.");
        }
    }

    /**
     * Three checks run in order: location permission, then location services, then the reminder
     * time, which picks the new state. Take a meeting at 18:00 with a reminder at 17:30. At 17:00
     * the reminder is still ahead, so the state becomes Accepted and a snackbar is shown. At 17:45
     * the reminder has passed, so the state becomes Tracking. With no reminder the state is always
     * Tracking.
     */
    public void btnAcceptClick(final Meeting meeting) {

        // Request the location permission if its not already given
        if(!Helpers.hasLocationPermission(this)) {
            meetingToAcceptOnceLocationPermissionGranted = meeting;
            Helpers.requestLocationPermission(this, REQUEST_PERMISSION_FROM_BTN_ACCEPT);
            return;
        }

        // If we have permission, check location services is enabled
        else if(!Helpers.areLocationServicesEnabled(this)) {
            // Opens the system settings and returns; the user must tap accept again after enabling
            // location.
            Helpers.openSettingsAtLocationServices(this);
            return;
        }
        
        DateTime now = new DateTime();

        // If the user has decided they only want to enable tracking immediately with no delay then do that.
        if(meeting.getReminderDateTime() == null || meeting.getReminderDateTime().isBefore(now)) {
            // Change the meeting to the "Tracking" state
            JsonObject data = new JsonObject();
            data.addProperty("state", "Tracking");
            MeetingService.patch(this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                @Override
                public void onSuccess(Meeting obj) {
                    fetchMeetingsAndUpdateList();
                    AnalyticsService.logMeetingTracking(MeetingActivity.this, meeting);
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                            new Exception("Bad request updating meeting to tracking: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    DialogService.showDangerAlert(MeetingActivity.this, "Not found",
                            "Sorry but we couldn't find that meeting - perhaps it's been deleted?");
                    // The meeting is gone on the server, so a refetch removes its row.
                    fetchMeetingsAndUpdateList();
                }
            });
        }
        else if(meeting.getReminderDateTime() != null && meeting.getReminderDateTime().isAfter(now)) {
            // If the reminder time is after now, change the meeting to the "Accepted" state
            JsonObject data = new JsonObject();
            data.addProperty("state", "Accepted");
            MeetingService.patch(this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                @Override
                public void onSuccess(Meeting obj) {
                    fetchMeetingsAndUpdateList();
                    // Tells the user how long before the meeting tracking will start.
                    showSnackbarMeetingAccepted(meeting);
                    AnalyticsService.logMeetingAccepted(MeetingActivity.this, meeting);
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                            new Exception("Bad request updating meeting to tracking: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    DialogService.showDangerAlert(MeetingActivity.this, "Not found",
                            "Sorry but we couldn't find that meeting - perhaps it's been deleted?");
                    fetchMeetingsAndUpdateList();
                }
            });
        }
    }

    /**
     * The action depends on role and state. An owner's Invited meeting is deleted. An invitee's
     * Invited meeting becomes Rejected and disappears from the list on the next fetch. An Accepted
     * or Tracking meeting becomes Canceled for either party. Any other state does nothing. Each
     * action runs only after the user confirms a dialog.
     */
    public void btnRejectClick(final Meeting meeting) {
        final MeetingActivity activity = this;

        // Owner has invited invitee but invitee has not accepted yet
        if(meeting.iAmOwner(this) && meeting.getState().equals("Invited")) {
            DialogService.showConfirm(this, "Cancel Meeting?", "Are you sure you want to cancel this meeting?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Delete the meeting
                    MeetingService.delete(activity, meeting.getId(), new ObjectResponseHandler<String, String, String>() {
                        @Override
                        public void onSuccess(String obj) {
                            fetchMeetingsAndUpdateList();
                            AnalyticsService.logMeetingDeleted(activity, meeting);
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(activity,
                                    new Exception("Bad request trying to delete a meeting: " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            DialogService.showDangerAlert(activity, "Meeting Not Found",
                                    "Sorry but we couldn't find that meeting - perhaps it has already been deleted by the other person?");
                        }
                    });
                }
            });
        }

        // Invitee has not accepted yet
        else if(meeting.iAmInvitee(this) && meeting.getState().equals("Invited")) {
            DialogService.showConfirm(this, "Reject?", "Are you sure you want to reject this invitation?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Set the meeting to rejected
                    JsonObject data = new JsonObject();
                    data.addProperty("state", "Rejected");
                    MeetingService.patch(MeetingActivity.this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                        @Override
                        public void onSuccess(Meeting obj) {
                            fetchMeetingsAndUpdateList();
                            AnalyticsService.logMeetingRejected(MeetingActivity.this, meeting);
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                                    new Exception("Bad request trying to reject a meeting: " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            // A meeting that no longer exists is simply refetched away, with no
                            // dialog.
                            fetchMeetingsAndUpdateList();
                        }
                    });
                }
            });
        }

        // Invitee has accepted, cancel the meeting
        else if(meeting.getState().equals("Accepted")) {
            DialogService.showConfirm(this, "Cancel Meeting?", "Are you sure you want to cancel this meeting?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Set the meeting to Canceled
                    JsonObject data = new JsonObject();
                    data.addProperty("state", "Canceled");
                    MeetingService.patch(MeetingActivity.this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                        @Override
                        public void onSuccess(Meeting obj) {
                            fetchMeetingsAndUpdateList();
                            AnalyticsService.logMeetingCanceled(MeetingActivity.this, meeting);
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                                    new Exception("Bad request trying to cancel a meeting: " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            fetchMeetingsAndUpdateList();
                        }
                    });
                }
            });
        }

        // Meeting is taking place now, just cancel
        else if(meeting.getState().equals("Tracking")) {
            DialogService.showConfirm(this, "Cancel?", "Are you sure you want to cancel this meeting?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Set the meeting to Canceled even though its taking place now
                    JsonObject data = new JsonObject();
                    data.addProperty("state", "Canceled");
                    MeetingService.patch(MeetingActivity.this, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                        @Override
                        public void onSuccess(Meeting obj) {
                            fetchMeetingsAndUpdateList();
                            AnalyticsService.logMeetingCanceled(MeetingActivity.this, meeting);
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(MeetingActivity.this,
                                    new Exception("Bad request trying to cancel a meeting in tracking state: " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            fetchMeetingsAndUpdateList();
                        }
                    });
                }
            });
        }
    }
    
    private void showSnackbarMeetingAccepted(final Meeting meeting) {
        // Checked again because this runs after the patch completes, by which time the reminder
        // may already have passed.
        if(meeting.getReminderDateTime() == null || meeting.getReminderDateTime().isBefore(new DateTime()))
            // If the user has not set a reminder, don't show the below snackbar
            return;
        
        // Show a message letting the user know how long till tracking will start
        final Duration reminderPrelay = new Duration(meeting.getReminderDateTime(), meeting.getDateTime());
        // getStandardMinutes drops any seconds, so the whole minutes are turned into a Period for
        // human-readable formatting.
        final Period reminderPeriod = Helpers.periodFromMinutes((int)reminderPrelay.getStandardMinutes());
        String reminderText = Helpers.periodHumanReadable(reminderPeriod);

        final Spanned text = Helpers.fromHtml(getResources().getString(R.string.meeting_snackbar_meeting_accepted, reminderText));
        // LENGTH_INDEFINITE keeps the snackbar visible until it is dismissed or replaced.
        final Snackbar snackbar = Snackbar.make(clContainer, text, Snackbar.LENGTH_INDEFINITE);
        
        snackbar.show();
    }
    
    /**
     * Receives the binding started in onCreate. The callbacks arrive on the main thread, which is
     * where trackingService is read.
     */
    private final ServiceConnection trackingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the TrackingService instance
            TrackingService.TrackingServiceBinder binder = (TrackingService.TrackingServiceBinder) service;
            trackingService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process stops unexpectedly, not on
            // unbindService. Clearing the field makes the null checks elsewhere skip the service.
            trackingService = null;
            Helpers.log(Log.ERROR, tag, "Tracking service disconnected (unbound)");
        }
    };

}
