package io.pelveria.linki.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.koushikdutta.ion.Response;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.model.Task;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.networking.ResponseStatusCodeHandler;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.TaskQueueService;
import io.pelveria.linki.service.TrackingService;
import io.pelveria.linki.service.UserService;

/**
 * Entry screen. It queues any task from a notification, connects to Google Play Services, and then
 * sends the user to login, account or meetings depending on the saved user.
 */
public class SplashActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final String tag = "SplashActivity";
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume()  {
        // Runs on every resume, so the task check, the connection (reused once made) and the user
        // check repeat each time this screen comes back.
        super.onResume();

        // add tasks from the bundle to the queue
        addTasksFromIntentToQueue(getIntent().getExtras());

        // connect to Google Play Services
        if (TrackingService.isGooglePlayServicesAvailableAndShowDialog(this)) {
            connectToGooglePlayApi();
        }
    }

    private void connectToGooglePlayApi() {
        // A client connected on an earlier resume is used again rather than left connected beside
        // a new one.
        if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
            onConnected(null);
            return;
        }

        // A retry after a failed connection builds a fresh client, which replaces the field.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();

        this.googleApiClient = googleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // TrackingService receives the client only after it has connected.
        TrackingService.googleApiClient = googleApiClient;

        checkSetup();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DialogService.showRetryAlert(
                this,
                "Couldn't Connect",
                "There was a problem connecting to Google Play Services, which Linki needs to be able to work properly. Please try again, or check your internet connection is working.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectToGooglePlayApi();
                    }
                });

        Helpers.log(Log.INFO, tag, "Connection failed: " + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Helpers.log(Log.ERROR, tag, "Connection to Google Play Services is suspended: " + cause);
    }

    private void checkSetup() {
        // check for a saved user
        User user = UserService.getUser(this);

        // No saved user means the user goes to login, with no server call.
        if (user == null) {
            // send user to the login page to create an account or log in
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        } else {
            // fetch the user from the server
            NetworkRequest req = UserService.findById(user.getId(), this, new ObjectResponseHandler<User, String, String>() {
                @Override
                public void onSuccess(User user) {
                    // update the user on the device
                    UserService.setUser(SplashActivity.this, user);

                    // set user details in crash reporting
                    Crashlytics.setUserIdentifier(Integer.toString(user.getId()));

                    // clear any notifications shown previously
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears all of this app's notifications each time the user loads from the
                    // server.
                    notificationManager.cancelAll();

                    // Email and name go to crash reporting only for confirmed users.
                    if (!user.getConfirmed()) {
                        // send the user to the account screen - creation of an account and the email confirmation has not yet been completed
                        startActivity(new Intent(SplashActivity.this, AccountActivity.class));
                    } else {
                        // set user details in crash reporting
                        Crashlytics.setUserEmail(user.getEmail());
                        Crashlytics.setUserName(user.fullName());

                        startActivity(new Intent(SplashActivity.this, MeetingActivity.class));
                    }
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(SplashActivity.this, new Exception("Bad request fetching user from server: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.log(Log.ERROR, tag, "Not found while loading user form the server");

                    // remove the saved user
                    UserService.setUser(SplashActivity.this, null);

                    // user not found - send them to the log in page
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            });
            // These settings are made on the request returned by findById. No loading overlay is
            // shown over the splash layout.
            req.shouldShowLoadingOverlay = false;
            // Retry reruns the whole check, including reading the saved user again.
            req.onTimeout = new ResponseStatusCodeHandler() {
                @Override
                public void handle(NetworkRequest request, Response<String> response) {
                    DialogService.showDangerAlert(SplashActivity.this, "Took Too Long",
                            "Sorry but it took too long to connect to our website. It could be a problem with our website, or your internet connection. Please try again.",
                            R.string.g_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkSetup();
                                }
                            });
                }
            };
            // A 403 is handled like not found: the saved user is cleared and login opens.
            req.on403 = new ResponseStatusCodeHandler() {
                @Override
                public void handle(NetworkRequest request, Response<String> response) {
                    Helpers.log(Log.ERROR, tag, "Got 403 while trying to fetch the saved user");

                    // remove the saved user
                    UserService.setUser(SplashActivity.this, null);

                    // take the user to the log in page
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            };
        }
    }

    /**
     * Acts only when the extras carry a non-null "action". The whole bundle goes into the task.
     */
    private void addTasksFromIntentToQueue(Bundle extras) {
        // if the activity is receiving a notification
        // and the extras include a value for action
        if (extras != null && extras.get("action") != null) {
            Task task = new Task(extras.getString("action"), extras);
            TaskQueueService.addTask(task);
        }
    }
}
