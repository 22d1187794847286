// Stand-in for Firebase Cloud Messaging (not served in a form this app can use; the push service
// is not rebuilt): a Service whose onMessageReceived the push service calls with each message.
// See README, "Stand-ins".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
